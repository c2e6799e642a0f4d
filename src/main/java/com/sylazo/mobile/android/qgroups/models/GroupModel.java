/*
 * Holds one Group; the getter returns the stored reference, null until set.
 */
package com.sylazo.mobile.android.qgroups.models;

public class GroupModel
{
	private Group group;

	public Group getGroup()
	{
		return group;
	}

	public void setGroup(Group group)
	{
		this.group = group;
	}
}
