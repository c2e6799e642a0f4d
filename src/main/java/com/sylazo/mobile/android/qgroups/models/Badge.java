/*
 * Serializable counters for one group id: updated notes, updated events and members awaiting
 * approval. The setters accept any value. The decrease methods take one off a counter and stop at
 * zero, so repeated calls never make a counter negative.
 */
package com.sylazo.mobile.android.qgroups.models;

import java.io.Serializable;

public class Badge implements Serializable
{
	private int groupID;
	private int updatedNotes;
	private int updatedEvents;
	private int notApprovedMembers;
	
	@Override
	public String toString()
	{
		return "Badge [groupID=" + groupID + ", updatedNotes=" + updatedNotes + ", updatedEvents=" + updatedEvents + ", notApprovedMembers=" + notApprovedMembers + "]";
	}

	public int getGroupID()
	{
		return groupID;
	}

	public void setGroupID(int groupID)
	{
		this.groupID = groupID;
	}

	public int getUpdatedNotes()
	{
		return updatedNotes;
	}

	public void setUpdatedNotes(int updatedNotes)
	{
		this.updatedNotes = updatedNotes;
	}

	public int getUpdatedEvents()
	{
		return updatedEvents;
	}

	public void setUpdatedEvents(int updatedEvents)
	{
		this.updatedEvents = updatedEvents;
	}

	public int getNotApprovedMembers()
	{
		return notApprovedMembers;
	}

	public void setNotApprovedMembers(int notApprovedMembers)
	{
		this.notApprovedMembers = notApprovedMembers;
	}
	
	/**
	 * A counter already at zero stays at zero; for example, two calls starting from 1 leave it at
	 * 0.
	 */
	public void decreaseNotApprovedMembers()
	{
		if (notApprovedMembers > 0)
		{
			notApprovedMembers--;
		}
	}
	
	public void decreaseUpdatedEvents()
	{
		if (updatedEvents > 0)
		{
			updatedEvents--;
		}
	}
	
	public void decreaseUpdatedNotes()
	{
		if (updatedNotes > 0)
		{
			updatedNotes--;
		}
	}
}
