/*
 * Lazily creates one AndroidHttpClient for the whole process and hands that same client to every
 * caller of getHttpClient.
 */
package com.sylazo.mobile.android.qgroups.network;

import android.net.http.AndroidHttpClient;

import com.sylazo.mobile.android.qgroups.utils.Consts;

public class HttpClientProvider {
	private static HttpClientProvider instance;
	private AndroidHttpClient httpClient;
	
	public static HttpClientProvider getInstance() {
		if (instance == null) {
			instance = new HttpClientProvider();
		}
		return instance;
	}
	
	public AndroidHttpClient getHttpClient() {
		return httpClient;
	}
	
	private HttpClientProvider() {
		// AndroidHttpClient.newInstance takes a user-agent string, so BASE_URL is sent as the
		// User-Agent header rather than used as a host.
		httpClient = AndroidHttpClient.newInstance(Consts.BASE_URL);
	}
}
