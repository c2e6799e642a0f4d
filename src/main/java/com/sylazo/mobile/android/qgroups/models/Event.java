/*
 * A News item with timing, recurrence, attendance and selection state. The setters for date, end
 * date and recurring end take Unix seconds and store Dates in milliseconds.
 * CalendarUtils.syncEvent reads those Dates and the recurring text to build calendar entries.
 * JsonIgnore fields are left out of Jackson mapping. siblings links events so that checking one
 * event also checks the others.
 */
package com.sylazo.mobile.android.qgroups.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

public class Event extends News implements Serializable, Cloneable
{
	private Date date;
	/**
	 * The default "never" marks a one-off event, and setRecurring turns null back into it, so
	 * syncEvent's toLowerCase call gets a string when the value came through the setter.
	 */
	private String recurring = "never";
	private Date endDate;
	@JsonIgnore
	private Date headerDate;
	
	private Date recurringEnd;
	
	private int status;
	
	private int totalMembers;
	
	@JsonIgnore
	private User[] members;
	// 0: PENDING
	// 1: ACCEPTED
	// 2: DECLINED
	private int userStatus;
	
	private JoinMember[] joinMembers;
	
	// SYNC
	@JsonIgnore
	private Event[] siblings;
	@JsonIgnore
	private boolean isChecked = false;
	
	/**
	 * These constants use the same 0/1/2 values listed above for userStatus.
	 */
	public static final int EVENT_PENDING = 0;
	public static final int EVENT_ACCEPTED = 1;
	public static final int EVENT_DECLINED = 2;
	
	@JsonIgnore
	private int eventStatus;
	
	private boolean accepted;
	
	private int allDay;
	
	public int getUserStatus()
	{
		return userStatus;
	}
	
	public void setUserStatus(int userStatus)
	{
		this.userStatus = userStatus;
	}
	
	public void setAccepted(boolean accepted)
	{
		this.accepted = accepted;
	}
	
	public boolean isAccepted()
	{
		return accepted;
	}
	
	public void setJoinMembers(JoinMember[] joinMembers)
	{
		this.joinMembers = joinMembers;
	}
	
	public JoinMember[] getJoinMembers()
	{
		return joinMembers;
	}
	
	public int getEventStatus()
	{
		return eventStatus;
	}
	
	public void setEventStatus(int eventStatus)
	{
		this.eventStatus = eventStatus;
	}
	
	public void setSiblings(Event[] siblings)
	{
		this.siblings = siblings;
	}
	
	public boolean isChecked()
	{
		return isChecked;
	}
	
	public User[] getMembers()
	{
		return members;
	}
	
	public void setMembers(User[] members)
	{
		this.members = members;
	}
	
	public void setChecked(boolean checked)
	{
		setChecked(checked, false);
	}
	
	/**
	 * Siblings are updated with skipSiblings true, so they do not cascade again; without the flag,
	 * two events listing each other would recurse until the stack overflows.
	 */
	@JsonIgnore
	public void setChecked(boolean isChecked, boolean skipSiblings)
	{
		
		this.isChecked = isChecked;
		if (!skipSiblings && siblings != null)
		{
			for (Event siblingEvent : siblings)
			{
				siblingEvent.setChecked(isChecked, true);
			}
		}
	}
	
	public Date getHeaderDate()
	{
		return headerDate;
	}
	
	public Event setHeaderDate(Date headerDate)
	{
		this.headerDate = headerDate;
		return this;
	}
	
	public Date getDate()
	{
		return date;
	}
	
	public void setDate(long timestampInSeconds)
	{
		// The multiplication is done in long, so seconds become milliseconds without int overflow;
		// for example, 60 becomes a Date at 60000 ms.
		this.date = new Date(timestampInSeconds * 1000);
	}
	
	public String getRecurring()
	{
		return recurring;
	}
	
	public void setRecurring(String recurring)
	{
		this.recurring = (recurring == null) ? "never" : recurring;
	}
	
	public Date getEndDate()
	{
		return endDate;
	}
	
	public void setEndDate(long timestampInSeconds)
	{
		this.endDate = new Date(timestampInSeconds * 1000);
	}
	
	@Override
	public String toString()
	{
		return "Event [date=" + date + ", recurring=" + recurring + ", recurringEnd=" + recurringEnd + ", endDate=" + endDate + ", status=" + status + ", totalMembers=" + totalMembers + ", id=" + id + ", createdAt=" + createdAt + ", updatedAt=" + updatedAt + ", author=" + author + ", name=" + name + ", description=" + description + ", photo=" + photo + ", comments=" + Arrays.toString(comments) + "]";
	}
	
	/**
	 * Overrides News, so status lives in this class's own field rather than in the inherited one.
	 */
	@Override
	public int getStatus()
	{
		return status;
	}
	
	@Override
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	public int getTotalMembers()
	{
		return totalMembers;
	}
	
	public void setTotalMembers(int totalMembers)
	{
		this.totalMembers = totalMembers;
	}
	
	public Date getRecurringEnd()
	{
		return recurringEnd;
	}
	
	public void setRecurringEnd(long timestampInSeconds)
	{
		this.recurringEnd = new Date(timestampInSeconds * 1000);
	}
	
	/**
	 * Object.clone is shallow: the copy shares its arrays and Date objects with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public int getAllDay()
	{
		return allDay;
	}

	public void setAllDay(int allDay)
	{
		this.allDay = allDay;
	}
}
