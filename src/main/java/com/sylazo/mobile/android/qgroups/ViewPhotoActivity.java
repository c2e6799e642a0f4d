/*
 * Shows a photo whose URL arrives in the PHOTO_URL_KEY intent extra, loaded asynchronously by
 * ImageLoader with a placeholder while loading, on failure and for an empty URL, and lets the user
 * save it as a JPEG. The save button's click handler calls savePhoto. It loads the same URL held
 * in mPhotoUrl again, this time synchronously, and writes the image into the "QGroups" album
 * folder, naming the file after the URL's last path segment.
 */
package com.sylazo.mobile.android.qgroups;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.utils.StorageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;

public class ViewPhotoActivity extends CustomActionBarActivityBase {

	public static final String PHOTO_URL_KEY = "photo_url";
	private String mPhotoUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		leftActionBarButton.setVisibility(View.GONE);
		rightActionBarButton.setVisibility(View.GONE);
		// INVISIBLE, unlike GONE, hides the view but keeps its space in the layout.
		findViewById(R.id.fakeButton).setVisibility(View.INVISIBLE);
		Button savePhotoButton = (Button) findViewById(R.id.savePhoto);
		savePhotoButton.setVisibility(View.VISIBLE);
		savePhotoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				savePhoto();
			}
		});

		setContentView(R.layout.activity_view_photo);

		// mPhotoUrl is read once here and reused later by savePhoto.
		mPhotoUrl = getIntent().getStringExtra(PHOTO_URL_KEY);

		ImageLoader.getInstance().displayImage(
				mPhotoUrl,
				(ImageView) findViewById(R.id.photoIV),
				new DisplayImageOptions.Builder().cacheInMemory(true)
						.cacheOnDisc(true)
						.showImageForEmptyUri(R.drawable.placeholder)
						.showImageOnFail(R.drawable.placeholder)
						.showImageOnLoading(R.drawable.placeholder).build());

	}

	private String extractFilename(String aUrl) {
		String[] chunks = aUrl.split("/");
		Log.d("filename", chunks[chunks.length - 1]);
		chunks = chunks[chunks.length - 1].split("\\.");
		return chunks[0];
	}

	public void savePhoto() {
		if (StorageUtils.isExternalStorageWritable()) {
			// Blocking load on the calling thread, here the click handler; if loading fails the
			// bitmap is null and compress throws, which the catch below reports.
			Bitmap bitmap = ImageLoader.getInstance().loadImageSync(mPhotoUrl);
			// Saving the same URL twice targets the same file name, and the new FileOutputStream
			// truncates the existing file; the 90 below is a quality on JPEG's 0 to 100 scale.
			File file = new File(StorageUtils.getAlbumStorageDir("QGroups"),
					extractFilename(mPhotoUrl) + ".jpg");

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
				Toast.makeText(this, R.string.photo_saved_successfully,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
				// Once opened, the stream has emptied the file: it is closed and the file removed.
				if (out != null) {
					IoUtils.closeSilently(out);
					file.delete();
				}
				Toast.makeText(this, "The photo could not be saved",
						Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(this, R.string.external_not_found,
					Toast.LENGTH_SHORT).show();
		}

	}

}
