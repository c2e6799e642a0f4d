/*
 * Holds an array of Group; the getter returns that same array, not a copy.
 */
package com.sylazo.mobile.android.qgroups.models;

public class GroupsModel
{
	private Group[] groups;

	public Group[] getGroups()
	{
		return groups;
	}

	public void setGroups(Group[] groups)
	{
		this.groups = groups;
	}
}
