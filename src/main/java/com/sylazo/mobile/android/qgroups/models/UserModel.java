/*
 * Holds one User; the getter returns the stored reference, null until set.
 */
package com.sylazo.mobile.android.qgroups.models;

public class UserModel
{
	private User user;

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}
}
