package com.sylazo.mobile.android.qgroups.models;

/**
 * A group's events or notes; the one not sent stays null.
 */
public class NewsModel
{
	/**
	 * Null, not empty, when that list is absent. Check before looping.
	 */
	private Event[] events;
	private Note[] notes;

	public Event[] getEvents()
	{
		return events;
	}

	public void setEvents(Event[] events)
	{
		this.events = events;
	}

	public Note[] getNotes()
	{
		return notes;
	}

	public void setNotes(Note[] notes)
	{
		this.notes = notes;
	}
}
