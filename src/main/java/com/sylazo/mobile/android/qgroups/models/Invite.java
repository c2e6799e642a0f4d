/*
 * Holds three invitation code strings, one each for manual, email and SMS, with plain getters and
 * setters and no checks.
 */
package com.sylazo.mobile.android.qgroups.models;

/**
 * A group's invitation codes; each one joins the group through groups/join.
 */
public class Invite
{
	/**
	 * Each code is null until its setter is called.
	 */
	private String manualCode;
	private String emailCode;
	private String smsCode;

	public String getManualCode()
	{
		return manualCode;
	}

	public void setManualCode(String manualCode)
	{
		this.manualCode = manualCode;
	}

	public String getEmailCode()
	{
		return emailCode;
	}

	public void setEmailCode(String emailCode)
	{
		this.emailCode = emailCode;
	}

	public String getSmsCode()
	{
		return smsCode;
	}

	public void setSmsCode(String smsCode)
	{
		this.smsCode = smsCode;
	}
}
