/*
 * Wraps an array of Badge objects as one object, with a getter and a setter.
 */
package com.sylazo.mobile.android.qgroups.models;

public class BadgesModel
{
	private Badge[] badges;
	
	public Badge[] getBadges()
	{
		return badges;
	}
	
	public void setBadges(Badge[] badges)
	{
		this.badges = badges;
	}
}
