/*
 * Wraps an array of User objects; the field is public and also has accessors.
 */
package com.sylazo.mobile.android.qgroups.models;

import java.util.Arrays;

public class MembersModel
{
	public User[] users;

	public User[] getUsers()
	{
		return users;
	}

	@Override
	public String toString()
	{
		// Arrays.toString prints "null" for a null array rather than throwing.
		return "MembersModel [users=" + Arrays.toString(users) + "]";
	}

	public void setUsers(User[] users)
	{
		this.users = users;
	}
}
