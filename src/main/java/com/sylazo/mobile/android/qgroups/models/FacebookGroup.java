/*
 * Holds a group id and name, fixed at construction, plus a mutable checked flag that starts false.
 */
package com.sylazo.mobile.android.qgroups.models;

public class FacebookGroup
{
	private String id;
	private String name;
	private boolean isChecked;

	public FacebookGroup(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public void setChecked(boolean checked)
	{
		this.isChecked = checked;
	}

	public boolean isChecked()
	{
		return isChecked;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
