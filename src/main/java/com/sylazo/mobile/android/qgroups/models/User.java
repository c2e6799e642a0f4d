/*
 * Holds a member's profile, flags and group field values as bean properties. getDisplayName picks
 * the nickname, else first plus last name, and compareTo sorts members by it ignoring case. Two
 * accessors use JSON names that differ from their Java names, so Jackson reads and writes
 * firstName and isApproved. checked is ignored by Jackson.
 */
package com.sylazo.mobile.android.qgroups.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A member: profile, admin/approved flags, invite status for an event and this member's values of
 * the group fields (null until loaded).
 */
public class User implements Serializable, Comparable<User>
{
	private int id;
	private String firstName;
	private String lastName;
	private String email;
	private String phone;
	private String address;
	private String photo;
	private String nickname;
	private boolean admin;
	private boolean isApproved;
	// 0: PENDING, 1: ACCEPTED, 2: DECLINED (as Event.userStatus)
	private int eventStatus;
	private GroupField[] groupFields;
	@JsonIgnore
	private boolean checked;

	/**
	 * Nickname when set, else first and last name, as the member lists show and sort members.
	 */
	String getDisplayName()
	{
		if (nickname != null && !nickname.equals(""))
		{
			return nickname;
		}
		// Example: first "Ann" with last null gives "Ann", with last "Lee" gives "Ann Lee"; a null
		// first name with last "Lee" gives "null Lee".
		return lastName == null ? firstName : firstName + " " + lastName;
	}

	@Override
	public int compareTo(User another)
	{
		// Throws NullPointerException when either display name is null, as with no nickname and
		// both names null.
		return getDisplayName().compareToIgnoreCase(another.getDisplayName());
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getFirstName()
	{
		return firstName;
	}

	/**
	 * The misspelt name is what DatabaseHelper calls; the JSON name is firstName.
	 */
	@JsonProperty("firstName")
	public void setFirsName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public String getPhoto()
	{
		return photo;
	}

	public void setPhoto(String photo)
	{
		this.photo = photo;
	}

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public boolean isAdmin()
	{
		return admin;
	}

	public void setAdmin(boolean admin)
	{
		this.admin = admin;
	}

	/**
	 * Without this, Jackson would name the getter's property approved from the is prefix, and it
	 * would not match setIsApproved.
	 */
	@JsonProperty("isApproved")
	public boolean isApproved()
	{
		return isApproved;
	}

	public void setIsApproved(boolean isApproved)
	{
		this.isApproved = isApproved;
	}

	public int getEventStatus()
	{
		return eventStatus;
	}

	public void setEventStatus(int eventStatus)
	{
		this.eventStatus = eventStatus;
	}

	public GroupField[] getGroupFields()
	{
		return groupFields;
	}

	public void setGroupFields(GroupField[] groupFields)
	{
		this.groupFields = groupFields;
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}
}
