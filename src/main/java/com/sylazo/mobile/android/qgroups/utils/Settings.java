package com.sylazo.mobile.android.qgroups.utils;

import com.sylazo.mobile.android.qgroups.models.User;

/**
 * The session in memory: the access token and the logged-in user. It is stored and loaded by
 * Utils.save/loadCurrentUserProfileSettings.
 */
public class Settings {

	private static Settings instance = null;
	private static Object lock = new Object();

	/**
	 * Both are null before loadCurrentUserProfileSettings runs and after logout.
	 */
	private String mAccessToken;
	private User mUser;

	private Settings() {}

	public static Settings getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new Settings();
			}

			return instance;
		}
	}

	public String getAccessToken() { return mAccessToken; }

	public void setAccessToken(String accessToken) { mAccessToken = accessToken; }

	public User getUser() { return mUser; }

	public void setUser(User user) { mUser = user; }
}
