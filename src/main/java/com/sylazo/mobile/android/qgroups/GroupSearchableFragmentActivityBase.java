/*
 * Gives fragment-based activities the same search and group-info navigation as the plain activity
 * base. A SearchWrapper from the intent, or a new empty one, is passed to SearchActivity when the
 * right action bar button is tapped.
 */
package com.sylazo.mobile.android.qgroups;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sylazo.mobile.android.qgroups.models.SearchWrapper;

public class GroupSearchableFragmentActivityBase extends CustomActionBarFragmentActivityBase{

	public static String SEARCH_WRAPPER_KEY = "search_wrapper_key";

	protected SearchWrapper mSearchWrapper;
	protected boolean isSearchEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titleTextView.setClickable(true);
		// Unlike the plain activity base, this opens GroupInfoActivity without checking which
		// activity is showing; the flags reuse an existing instance and close the activities above
		// it.
		titleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(GroupSearchableFragmentActivityBase.this,
	                    GroupInfoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            startActivity(intent);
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
		mSearchWrapper = (SearchWrapper)intent.getSerializableExtra(SEARCH_WRAPPER_KEY);
		// A missing extra yields an empty wrapper, so searchClicked never sends null.
		if (mSearchWrapper == null) {
			mSearchWrapper = new SearchWrapper();
		}
	}

	public void searchClicked() {
		Intent intent = new Intent(GroupSearchableFragmentActivityBase.this,
				SearchActivity.class);
		intent.putExtra(SEARCH_WRAPPER_KEY, mSearchWrapper);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

}
