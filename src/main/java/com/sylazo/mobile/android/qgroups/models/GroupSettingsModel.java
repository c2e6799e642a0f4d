/*
 * Wraps one GroupSettings; the field is public and also has accessors, so it can be read or
 * replaced either way.
 */
package com.sylazo.mobile.android.qgroups.models;

public class GroupSettingsModel
{
	public GroupSettings groupSettings;

	@Override
	public String toString()
	{
		return "GroupSettingsModel [groupSettings=" + groupSettings + "]";
	}

	public GroupSettings getGroupSettings()
	{
		return groupSettings;
	}

	public void setGroupSettings(GroupSettings groupSettings)
	{
		this.groupSettings = groupSettings;
	}
}
