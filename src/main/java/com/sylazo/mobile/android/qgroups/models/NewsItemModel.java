package com.sylazo.mobile.android.qgroups.models;

/**
 * One event or one note; the one not sent stays null.
 */
public class NewsItemModel
{
	/**
	 * A null field marks the kind not sent. Both are null when neither arrives.
	 */
	private Event event;
	private Note note;

	public Event getEvent()
	{
		return event;
	}

	public void setEvent(Event event)
	{
		this.event = event;
	}

	public Note getNote()
	{
		return note;
	}

	public void setNote(Note note)
	{
		this.note = note;
	}
}
