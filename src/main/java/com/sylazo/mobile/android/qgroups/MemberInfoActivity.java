/*
 * Shows one member passed in the "user_key" extra: their photo, full name as first and last name
 * joined by a space, and whether they are an admin.
 */
package com.sylazo.mobile.android.qgroups;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylazo.mobile.android.qgroups.models.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MemberInfoActivity extends GroupSearchableFragmentActivityBase {
	private User mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memberinfo);

		mUser = (User) getIntent().getSerializableExtra("user_key");

		// The photo is cached in memory and on disk, and the placeholder is shown when the photo
		// URI is empty.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageForEmptyUri(R.drawable.placeholder).build();
		ImageLoader.getInstance().displayImage(mUser.getPhoto(), (ImageView) findViewById(R.id.memberImage), options);

		((TextView) findViewById(R.id.memberName)).setText(mUser.getFirstName() + " " + mUser.getLastName());

		((CheckBox) findViewById(R.id.memberIsAdminCheckbox)).setChecked(mUser.isAdmin());
	}
}
