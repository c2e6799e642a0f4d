/*
 * Shows one of four fixed pages in a WebView that fills the activity, chosen by the WEB_PAGE_KEY
 * intent extra. getActivityTitleByPage and getContentByPage map the same key through matching
 * if-chains to a title and a URL. The key must be non-null, since both methods call equals on it.
 * An unknown key gives an empty title and an empty URL.
 */
package com.sylazo.mobile.android.qgroups;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.sylazo.mobile.android.qgroups.utils.Consts;

public class WebPageActivity extends CustomActionBarActivityBase {

	public static final String PAGE_TERMS_OF_USE = "terms_of_use";
	public static final String PAGE_PRIVACY_POLICY = "privacy_policy";
	public static final String PAGE_FAQ = "faq";
	public static final String PAGE_ABOUT = "about";

	public static final String WEB_PAGE_KEY = "page_key";

	protected String getActivityTitleByPage(String webPageKey) {
		String title = "";

		if (webPageKey.equals(PAGE_TERMS_OF_USE)) {
			title = getString(R.string.terms_conditions_title);
		} else if (webPageKey.equals(PAGE_PRIVACY_POLICY)) {
			title = getString(R.string.privacy_policy_title);
		} else if (webPageKey.equals(PAGE_FAQ)) {
			title = getString(R.string.faq_title);
		} else if (webPageKey.equals(PAGE_ABOUT)) {
			title = getString(R.string.about_title);
		}

		return title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The WebView is created in code and set as the whole content view, so no layout resource
		// is involved.
		WebView webView = new WebView(this);
		String webPageKey = getIntent().getStringExtra(WEB_PAGE_KEY);

		setTitle(getActivityTitleByPage(webPageKey));
		setContentView(webView);
		webView.loadUrl(getContentByPage(webPageKey));
	}

	protected String getContentByPage(String webPageKey) {
		String content = "";

		if (webPageKey.equals(PAGE_TERMS_OF_USE)) {
			content = Consts.PAGE_TERMS_OF_USE;
		} else if (webPageKey.equals(PAGE_PRIVACY_POLICY)) {
			content = Consts.PAGE_PRIVACY_POLICY;
		} else if (webPageKey.equals(PAGE_FAQ)) {
			content = Consts.PAGE_FAQ;
		} else if (webPageKey.equals(PAGE_ABOUT)) {
			// The about page has no web address: it shows the about text itself.
			content = "data:text/html;charset=utf-8," + Uri.encode(getString(R.string.about_description));
		}

		return content;
	}

}
