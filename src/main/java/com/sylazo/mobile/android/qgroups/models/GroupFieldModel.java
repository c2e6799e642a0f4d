/*
 * Wraps a single GroupField as one object, with a getter, a setter and a toString that prints it.
 */
package com.sylazo.mobile.android.qgroups.models;

public class GroupFieldModel
{
	private GroupField groupField;

	public GroupField getGroupField()
	{
		return groupField;
	}

	public void setGroupField(GroupField groupField)
	{
		this.groupField = groupField;
	}

	@Override
	public String toString()
	{
		return "GroupFieldModel [groupField=" + groupField + "]";
	}
}
