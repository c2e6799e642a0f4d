/*
 * Wraps a single MiniGroup as one object.
 */
package com.sylazo.mobile.android.qgroups.models;

public class MiniGroupModel
{
	private MiniGroup miniGroup;
	
	public MiniGroupModel()
	{
		
	}

	@Override
	public String toString()
	{
		// Defers to Object.toString, so it prints the class name and hash code, not the mini
		// group.
		return super.toString();
	}

	public MiniGroup getMiniGroup()
	{
		return miniGroup;
	}

	public void setMiniGroup(MiniGroup miniGroup)
	{
		this.miniGroup = miniGroup;
	}
}
