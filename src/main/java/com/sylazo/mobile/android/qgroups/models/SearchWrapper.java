package com.sylazo.mobile.android.qgroups.models;

import java.io.Serializable;

/**
 * Carries the current group and its cached members, notes and events between screens.
 */
public class SearchWrapper implements Serializable
{
	private Group group;
	private User[] members;
	private Note[] notes;
	private Event[] events;

	public Group getGroup()
	{
		return group;
	}

	public void setGroup(Group group)
	{
		this.group = group;
	}

	/**
	 * Never null: an empty array until members are set.
	 */
	public User[] getMembers()
	{
		// Returns a fresh empty array on each call while unset, so callers can loop without a null
		// check.
		return members == null ? new User[0] : members;
	}

	public void setMembers(User[] members)
	{
		this.members = members;
	}

	public Note[] getNotes()
	{
		// Unlike getMembers, notes and events are returned as stored and may be null.
		return notes;
	}

	public void setNotes(Note[] notes)
	{
		this.notes = notes;
	}

	public Event[] getEvents()
	{
		return events;
	}

	public void setEvents(Event[] events)
	{
		this.events = events;
	}
}
