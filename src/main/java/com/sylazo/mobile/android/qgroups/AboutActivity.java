/*
 * Shows the installed app's version name and opens the terms of use or the privacy policy in
 * WebPageActivity. Both click handlers go through openPage, which sends a page constant under
 * WEB_PAGE_KEY.
 */
package com.sylazo.mobile.android.qgroups;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Static page about the app: its name, version, and links to the terms and the privacy policy.
 */
public class AboutActivity extends CustomActionBarActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitle(R.string.about_title);

		// If the package lookup fails, version stays empty, so the label is still formatted, just
		// with an empty version.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.versionTV)).setText(getString(R.string.about_version, version));
	}

	public void termsOfUseClicked(View v) {
		openPage(WebPageActivity.PAGE_TERMS_OF_USE);
	}

	public void privacyPolicyClicked(View v) {
		openPage(WebPageActivity.PAGE_PRIVACY_POLICY);
	}

	private void openPage(String page) {
		Intent intent = new Intent(this, WebPageActivity.class);
		intent.putExtra(WebPageActivity.WEB_PAGE_KEY, page);
		startActivity(intent);
	}
}
