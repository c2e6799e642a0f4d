/*
 * Serializable holder for three boolean flags (badges, syncAllEvents, syncInvitedEvents) and a
 * nickname string, with a getter and setter for each and a toString that lists all four.
 */
package com.sylazo.mobile.android.qgroups.models;

import java.io.Serializable;

public class GroupSettings implements Serializable
{
	private boolean badges, syncAllEvents, syncInvitedEvents;
	private String nickname;
	
	/**
	 * The no-argument constructor leaves every flag false and the nickname null.
	 */
	public GroupSettings()
	{
	}
	
	@Override
	public String toString()
	{
		return "GroupSettings [badges=" + badges + ", syncAllEvents=" + syncAllEvents + ", syncInvitedEvents=" + syncInvitedEvents + ", nickname=" + nickname + "]";
	}

	public boolean isBadges()
	{
		return badges;
	}

	public void setBadges(boolean badges)
	{
		this.badges = badges;
	}

	public boolean isSyncAllEvents()
	{
		return syncAllEvents;
	}

	public void setSyncAllEvents(boolean syncAllEvents)
	{
		this.syncAllEvents = syncAllEvents;
	}

	public boolean isSyncInvitedEvents()
	{
		return syncInvitedEvents;
	}

	public void setSyncInvitedEvents(boolean syncInvitedEvents)
	{
		this.syncInvitedEvents = syncInvitedEvents;
	}

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}
}
