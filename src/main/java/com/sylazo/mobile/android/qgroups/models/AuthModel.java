package com.sylazo.mobile.android.qgroups.models;

/**
 * Login and register answer: the session token and the logged-in user.
 */
public class AuthModel
{
	/**
	 * Token and user arrive in one answer. RegisterActivity stores both into Settings.
	 */
	private String accessToken;
	private User user;

	public String getAccessToken()
	{
		return accessToken;
	}

	public void setAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}
}
