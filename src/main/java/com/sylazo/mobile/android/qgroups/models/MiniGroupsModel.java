/*
 * Wraps an array of MiniGroup values; toString prints them through Arrays.toString, which also
 * handles a null array.
 */
package com.sylazo.mobile.android.qgroups.models;

import java.util.Arrays;

public class MiniGroupsModel
{
	private MiniGroup[] miniGroups;

	public MiniGroup[] getMiniGroups()
	{
		return miniGroups;
	}

	@Override
	public String toString()
	{
		return "MiniGroupsModel [miniGrups=" + Arrays.toString(miniGroups) + "]";
	}

	public void setMiniGroups(MiniGroup[] miniGroups)
	{
		this.miniGroups = miniGroups;
	}

}
