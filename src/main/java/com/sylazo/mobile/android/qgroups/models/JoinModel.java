/*
 * Pairs a Group with an approval flag that starts false.
 */
package com.sylazo.mobile.android.qgroups.models;

public class JoinModel
{
	private Group group;
	private boolean isApproved;
	
	public Group getGroup()
	{
		return group;
	}
	
	public void setGroup(Group group)
	{
		this.group = group;
	}
	
	public boolean isApproved()
	{
		return isApproved;
	}
	
	public void setApproved(boolean isApproved)
	{
		this.isApproved = isApproved;
	}
	
	/**
	 * Writes the same field as setApproved, so either setter name sets the approval flag.
	 */
	public void setIsApproved(boolean isApproved)
	{
		this.isApproved = isApproved;
	}
}
