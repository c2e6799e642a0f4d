package com.sylazo.mobile.android.qgroups.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * A named subset of a group's members; users holds the member ids.
 */
public class MiniGroup implements Serializable
{
	private long id;
	private String name;
	private long[] users;
	/**
	 * UI selection state only. JsonIgnore keeps it out of JSON both ways, so a parsed MiniGroup
	 * starts unchecked.
	 */
	@JsonIgnore
	private boolean checked;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long[] getUsers()
	{
		return users;
	}

	public void setUsers(long[] users)
	{
		this.users = users;
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	/**
	 * The name, as the "<minigroup> created" toast shows it.
	 */
	@Override
	public String toString()
	{
		// null when name is unset.
		return name;
	}
}
