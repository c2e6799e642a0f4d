/*
 * Base activity that adds search and group-info navigation to the custom action bar. It takes a
 * SearchWrapper from the launching intent, or creates an empty one, and hands it to SearchActivity
 * when the right action bar button is tapped.
 */
package com.sylazo.mobile.android.qgroups;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sylazo.mobile.android.qgroups.models.SearchWrapper;

public class GroupSearchableActivityBase extends CustomActionBarActivityBase {

	public static String SEARCH_WRAPPER_KEY = "search_wrapper_key";

	protected SearchWrapper mSearchWrapper;
	protected boolean isSearchEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// titleTextView and rightActionBarButton come from the superclass, so super.onCreate must
		// run first.
		titleTextView.setClickable(true);
		titleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Does nothing inside GroupInfoActivity; elsewhere the two flags reuse an existing
				// GroupInfoActivity and close the activities above it.
				if (!(GroupSearchableActivityBase.this instanceof GroupInfoActivity)) {
					Intent intent = new Intent(
							GroupSearchableActivityBase.this,
							GroupInfoActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			}
		});

		rightActionBarButton.setVisibility(View.VISIBLE);
		rightActionBarButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchClicked();
			}
		});

		Intent intent = getIntent();
		mSearchWrapper = (SearchWrapper) intent
				.getSerializableExtra(SEARCH_WRAPPER_KEY);
		// A missing extra yields an empty wrapper, so mSearchWrapper is never null after onCreate.
		if (mSearchWrapper == null) {
			mSearchWrapper = new SearchWrapper();
		}
	}

	public void searchClicked() {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra(SEARCH_WRAPPER_KEY, mSearchWrapper);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

}
