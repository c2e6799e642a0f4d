package com.sylazo.mobile.android.qgroups;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sylazo.mobile.android.qgroups.models.UpdateModel;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.Utils;

import java.util.Date;

/**
 * Shown instead of the login when the server requires a newer version. The only way on is the
 * store page.
 */
public class UpdateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);

		// Requires the "update_object" extra.
		UpdateModel update = (UpdateModel) getIntent().getSerializableExtra("update_object");
		((TextView) findViewById(R.id.updateVersionTV)).setText(getString(R.string.update_version,
				update.getCurrentMajorVersion(), update.getCurrentMinorVersion()));
		((TextView) findViewById(R.id.releaseNotesTV)).setText(update.getReleaseNotes());
		// releaseDate is in seconds, as every server timestamp.
		if (update.getReleaseDate() > 0) {
			((TextView) findViewById(R.id.releaseDateTV)).setText(getString(R.string.update_release_date,
					Utils.formatDateOnly(new Date(update.getReleaseDate() * 1000))));
		}
	}

	public void updateClicked(View v) {
		// Opens the store link in whatever app handles it. This screen stays open behind it.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.GOOGLE_PLAY_LINK)));
	}
}
