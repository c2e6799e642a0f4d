/*
 * A Serializable group, so it can travel in intent extras, as the "group_key" extra does elsewhere
 * in this code. Groups sort by name through compareTo. The settings object can be null, and
 * callers check for that before reading the nickname.
 */
package com.sylazo.mobile.android.qgroups.models;

import java.io.Serializable;

/**
 * A group with the calling user's own settings, its admins and its custom field definitions.
 */
public class Group implements Serializable, Comparable<Group>
{
	private int id;
	private String name;
	private String about;
	private String photo;
	private boolean isPublic;
	/**
	 * The calling user's own settings for this group; it may be null, and the screens then use the
	 * group name as the title.
	 */
	private GroupSettings settings;
	private User[] adminUsers;
	private GroupField[] groupFields;

	/**
	 * Alphabetical by name, case-insensitive.
	 */
	@Override
	public int compareTo(Group another)
	{
		// Both names must be non-null. Because case is ignored, "alpha" sorts before "Beta", and
		// "Team" compares equal to "team".
		return name.compareToIgnoreCase(another.name);
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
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

	public String getAbout()
	{
		return about;
	}

	public void setAbout(String about)
	{
		this.about = about;
	}

	public String getPhoto()
	{
		return photo;
	}

	public void setPhoto(String photo)
	{
		this.photo = photo;
	}

	public boolean getIsPublic()
	{
		return isPublic;
	}

	public void setIsPublic(boolean isPublic)
	{
		this.isPublic = isPublic;
	}

	public GroupSettings getSettings()
	{
		return settings;
	}

	public void setSettings(GroupSettings settings)
	{
		this.settings = settings;
	}

	public User[] getAdminUsers()
	{
		return adminUsers;
	}

	public void setAdminUsers(User[] adminUsers)
	{
		this.adminUsers = adminUsers;
	}

	public GroupField[] getGroupFields()
	{
		return groupFields;
	}

	public void setGroupFields(GroupField[] groupFields)
	{
		this.groupFields = groupFields;
	}
}
