/*
 * Shows and edits the signed-in user's profile together with their settings and field answers for
 * one group. It also lets the user change their photo or screen background, change password, log
 * out or leave the group. Values are filled into the views when the screen is created. Pressing
 * back does not close the screen directly: it starts a chain of server calls (profile, then group
 * settings, then one call per changed group field), and each step starts the next from its
 * completion callback whether it succeeded or not. The chain ends in allUpdate, which returns the
 * group to the caller and finishes. Photo and background picks come back through onActivityResult,
 * which decodes the images in two passes and applies their EXIF orientation.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.node.NullNode;
import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.GroupField;
import com.sylazo.mobile.android.qgroups.models.GroupFieldModel;
import com.sylazo.mobile.android.qgroups.models.GroupSettings;
import com.sylazo.mobile.android.qgroups.models.GroupSettingsModel;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.ImageUtils;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The group (mGroup) and the container of field views (mGroupFieldsContainer) are not declared
 * here and come from the base class; this class only reads and updates them.
 */
public class UserProfileActivity extends GroupFieldsFillBaseActivity {

	/**
	 * Request codes told apart in onActivityResult; 2 and 3 both lead to the photo branch, 11 to
	 * the background branch.
	 */
	private static final int REQUEST_CODE_CHOOSE_BACKGROUND = 11;

	/**
	 * Set only when a new image is picked or shot; when non-null on back it is uploaded as JPEG,
	 * and it is cleared when the user deletes the photo.
	 */
	private Bitmap mPhoto;
	private DatabaseHelper databaseHelper;
	private EditText firstNameET;
	private EditText lastNameET;
	private EditText phoneET;
	private EditText emailET;
	/**
	 * Created by choosePhoto; the take, choose and delete handlers dismiss it, so they must only
	 * run from buttons inside that dialog.
	 */
	private AlertDialog mPhotoDialog;
	/**
	 * Where the camera writes its shot, or the URI of the picked image; kept across recreation
	 * through onSaveInstanceState.
	 */
	private Uri mImageUri;
	private static final int REQUEST_CODE_SELECT_PHOTO = 2;
	private static final int REQUEST_CODE_TAKE_PHOTO = 3;
	/**
	 * mHasInitialPhoto records that the server already had a photo when the screen opened, and
	 * mHasPhoto whether one is shown now; the pair true/false is what sends "deletePhoto" on save.
	 */
	private boolean mHasInitialPhoto;
	private boolean mHasPhoto;
	/**
	 * Shared by every network task on this screen; it is not cancelable, so the user waits until
	 * allUpdate cancels it or the leave task dismisses it.
	 */
	private ProgressDialog mProgressDialog;
	private EditText nicknameET;
	private Switch calloutsSW;
	private Switch syncInvitedEventsSW;
	private Switch syncAllEventsSW;

	/**
	 * Counters for the parallel field-value calls: fieldUpdateCallback increments the second, and
	 * when it reaches the first the chain finishes.
	 */
	private int totalFieldsToBeUpdated = 0;
	private int fieldsUpdatedCount = 0;
	private Intent resultIntent;
	private SharedPreferences mBackgroundPrefs;

	/**
	 * Each user has their own database file, named from first name and id, for example "Ann" and
	 * 42 give "Ann42.db"; the leave and settings tasks build their own helper with this method.
	 */
	private DatabaseHelper createDatabaseHelper() {
		String dbName = Settings.getInstance().getUser().getFirstName() + Settings.getInstance().getUser().getId() + ".db";
		Log.i(getLocalClassName(), "onCreate Initializing databasehelper for: " + dbName);
		return new DatabaseHelper(getApplicationContext(), dbName);
	}

	/**
	 * Order matters here: the saved camera URI is restored first, then the views are filled, and
	 * only after that is the progress dialog built, before any network task can show it.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userprofile);
		// The camera's answer may come to a screen made again meanwhile (the phone turned)
		if (savedInstanceState != null) {
			mImageUri = savedInstanceState.getParcelable("image_uri");
		}
		
		this.databaseHelper = createDatabaseHelper();
		
		//Title: nickname, or group name if none
		String nickname = null;
		// Group settings may be missing here, so the title falls back to the group name when the
		// nickname is absent or only blank.
		if (mGroup.getSettings() != null) {
			nickname = mGroup.getSettings().getNickname();
		}
		if (nickname == null || nickname.trim().equals("")) {
			nickname = mGroup.getName();
		}
		setTitle(nickname);

		initViews();

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Loading...");
		mProgressDialog.setCancelable(false);
		
		setChosenBackground();
	}

	/**
	 * Background choice: TYPE_BITMAP is an image URI string, TYPE_DRAWABLE is a drawable resource id, and
	 * anything else uses bg13. These keys are written by the REQUEST_CODE_CHOOSE_BACKGROUND branch
	 * of onActivityResult.
	 */
	private void setChosenBackground() {
		
		mBackgroundPrefs = getSharedPreferences("app_settings", MODE_PRIVATE);		
		int backgroundInt;
		Drawable backgroundDrawable = null;
		switch(mBackgroundPrefs.getInt("background_type", -1)) {
			case ChooseBackgroundActivity.TYPE_BITMAP:
				String backgroundString = mBackgroundPrefs.getString("background_image", null);
				// If the string is absent or decoding throws, the default background is used.
				if (backgroundString!=null) {
					try {
						ExifInterface exif = null;
						
						String photoPath = getRealPathFromURI(Uri.parse(backgroundString));

						try {
							exif = new ExifInterface(photoPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Bitmap thumb = decodeSampledBitmapFromResource(Uri.parse(backgroundString), dpToPx(140), dpToPx(140));
						thumb = ImageUtils.processBitmap(thumb, true, getOrientation(exif),
								dpToPx(140), dpToPx(140));					
						backgroundDrawable = new BitmapDrawable(null, thumb);					
						break;
					} catch (Exception e) {}
				}
				// Reached only when the try above did not break out of the switch, that is when
				// there was no string or decoding threw.
				backgroundDrawable = getResources().getDrawable(R.drawable.bg13);
				break;
			case ChooseBackgroundActivity.TYPE_DRAWABLE:
				// The stored value is a drawable resource id written by onActivityResult; if the
				// key is missing, bg13 is used.
				backgroundInt = mBackgroundPrefs.getInt("background_image", R.drawable.bg13);
				backgroundDrawable = getResources().getDrawable(backgroundInt);
				break;
			case -1:
			default:
				backgroundDrawable = getResources().getDrawable(R.drawable.bg13);
				break;
		}
		if (backgroundDrawable!=null) {
			// Gives the drawable fixed 70 by 70 bounds before it is set on the image view.
			backgroundDrawable.setBounds(0, 0, 70, 70);
			ImageView imageview = (ImageView) findViewById(R.id.iv_groupBackground);
			imageview.setImageDrawable(backgroundDrawable);
		}
	}


	/**
	 * Fills every view from the current user and group settings; unlike onCreate, it reads
	 * mGroup.getSettings() without a null check, so the group must carry settings by now.
	 */
	private void initViews() {

		// The field-answers heading is hidden when the group has no fields, matching
		// updateAnswersFields, which skips straight to allUpdate in that case.
		if (mGroup.getGroupFields() == null || mGroup.getGroupFields().length == 0) {
			findViewById(R.id.groupName).setVisibility(View.GONE);
		}

		User user = Settings.getInstance().getUser();

		firstNameET = (EditText) findViewById(R.id.firstName);
		firstNameET.setText(user.getFirstName());

		lastNameET = (EditText) findViewById(R.id.lastName);
		lastNameET.setText(user.getLastName());

		phoneET = (EditText) findViewById(R.id.phoneNumber);
		phoneET.setText(user.getPhone());

		emailET = (EditText) findViewById(R.id.email);
		emailET.setText(user.getEmail());

		nicknameET = (EditText) findViewById(R.id.nickname);
		nicknameET.setText( mGroup.getSettings().getNickname() == null ? "" : mGroup.getSettings().getNickname() );

		String startString = getString(R.string.my_info_for);
		SpannableStringBuilder sb = new SpannableStringBuilder( startString + " " + mGroup.getName() );

		String nickname = mGroup.getSettings().getNickname();
		if (nickname != null && !nickname.equals("")) {
			sb.append(" (" + nickname + ")");
		}

		ForegroundColorSpan fcs = new ForegroundColorSpan( getResources().getColor(R.color.orange_button_colo));
		// Colours only the group name: the span starts one past the heading to skip the space and
		// covers the name's length. For example, a heading of 5 characters and the name "Team"
		// give the span 6 to 10, leaving any "(nickname)" suffix uncoloured.
		sb.setSpan(fcs, startString.length() + 1, startString.length() + 1 + mGroup.getName().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		TextView tv = (TextView) findViewById(R.id.groupName);
		tv.setText(sb);


		startString = getString(R.string.my_settings_for);
		SpannableStringBuilder sb1 = new SpannableStringBuilder(startString + " " + mGroup.getName());
		if (nickname != null && !nickname.equals("")) {
			sb1.append(" (" + nickname + ")");
		}
		sb1.setSpan(fcs, startString.length() + 1, startString.length() + 1 + mGroup.getName().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		tv = (TextView) findViewById(R.id.settings);
		tv.setText(sb1);

		calloutsSW = (Switch) findViewById(R.id.showCalloutSwitch);
		calloutsSW.setChecked( mGroup.getSettings().isBadges() );

		syncInvitedEventsSW = (Switch) findViewById(R.id.autoSyncInvitedEventsSwitch);
		syncInvitedEventsSW.setChecked( mGroup.getSettings().isSyncInvitedEvents() );

		syncAllEventsSW = (Switch) findViewById(R.id.autoSyncAllEventsSwitch);
		syncAllEventsSW.setChecked( mGroup.getSettings().isSyncAllEvents() );

		// An empty photo string counts as no photo; only a non-empty one sets both flags and loads
		// the image into the button.
		if (Settings.getInstance().getUser().getPhoto() != null && !Settings.getInstance().getUser().getPhoto().equals("")) {
			mHasInitialPhoto = true;
			mHasPhoto = true;
			ImageLoader.getInstance().displayImage(Settings.getInstance().getUser().getPhoto(), (ImageButton) findViewById(R.id.photoImageButton));
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the camera target so that a result arriving after the screen was rebuilt can still
		// find the shot file.
		outState.putParcelable("image_uri", mImageUri);
	}

	/**
	 * Makes a uniquely named file only to reserve a name, deletes it, and hands its URI to the
	 * camera app to write into; the shot is read back in onActivityResult under
	 * REQUEST_CODE_TAKE_PHOTO.
	 */
	public void takePhotoClicked(View view) {
		mPhotoDialog.dismiss();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photo = null;
		try {
			// place where to store camera taken picture
			photo = this.createTemporaryFile("picture", ".jpg");
			photo.delete();
		}
		catch(Exception e) {
			Toast.makeText(UserProfileActivity.this, "Please check SD card! Image shot is impossible!", 10000).show();
			return;
		}
		mImageUri = Uri.fromFile(photo);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
		startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
	}

	/**
	 * Only clears the local state and icon; the server learns of the deletion on back, and only if
	 * a photo existed when the screen opened.
	 */
	public void deletePhotoClicked(View view) {
		mPhoto = null;
		mHasPhoto = false;
		((ImageButton) findViewById(R.id.photoImageButton)).setImageResource(R.drawable.ic_camera);
		mPhotoDialog.dismiss();
	}

	public void choosePhotoClicked(View view) {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_SELECT_PHOTO);
		mPhotoDialog.dismiss();
	}

	/**
	 * The delete option is offered only while a photo is shown; the Cancel handler does nothing
	 * beyond letting the dialog close.
	 */
	public void choosePhoto(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setNegativeButton("Cancel", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		View view = getLayoutInflater().inflate(R.layout.layout_photo_dialog, null);
		view.findViewById(R.id.deletePhoto).setVisibility(mHasPhoto ? View.VISIBLE : View.GONE);

		builder.setView(view);
		mPhotoDialog = builder.create();
		mPhotoDialog.show();
	}
	
	/**
	 * The chosen background comes back in onActivityResult under REQUEST_CODE_CHOOSE_BACKGROUND,
	 * where it is stored and shown.
	 */
	public void chooseBackgroundClicked(View v) {
		Intent intent = new Intent(this, ChooseBackgroundActivity.class);
		startActivityForResult(intent, REQUEST_CODE_CHOOSE_BACKGROUND);
	}

	public void logoutClicked(View v) {
		Utils.clearCurrentUserProfileSettings(this);

		Intent intent = new Intent(this, StartActivity.class);
		// CLEAR_TASK with NEW_TASK makes the start screen the root of a fresh task, so back from
		// there cannot return to this signed-in screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
		finish();
	}

	public void leaveThisGroupClicked(View v) {

		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mGroup.getName());
		builder.setMessage("Are you sure you want to leave this group?");
		builder.setNegativeButton("No", null);
		builder.setPositiveButton("Yes", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				doLeaveGroup();
			}
		});

		Dialog d = builder.create();
		d.show();

	}

	/**
	 * Posts the leave request for this group; the progress dialog is shown on the UI thread before
	 * the call and dismissed after it.
	 */
	private void doLeaveGroup() {
		HttpRequestAsyncTask<NullNode> task = new HttpRequestAsyncTask<NullNode>(
				String.format(Consts.BASE_URL + Consts.LEAVE_GROUP_SUFFIX, mGroup.getId()),
				HttpRequestAsyncTask.RequestType.POST,
				NullNode.class,
				true) {
			protected void onPreExecute() {
				super.onPreExecute();

				UserProfileActivity.this.mProgressDialog.show();
			};

			@Override
			protected ApiResponse<NullNode> doInBackground(List<NameValuePair>... params) {
				ApiResponse<NullNode> result = super.doInBackground(params);
				if (result.isSuccessful()) {
					DatabaseHelper dbHelper;
					// If building the helper throws NullPointerException, for example when
					// Settings holds no user, the local delete is skipped but the server result is
					// still returned.
					try {
						dbHelper = UserProfileActivity.this.createDatabaseHelper();
					} catch (NullPointerException e) {
						e.printStackTrace();
						return result;
					}
					dbHelper.deleteGroup(mGroup.getId());
				}
				return result;
			}

			protected void onPostExecute(ApiResponse<NullNode> result) {
				super.onPostExecute(result);

				if (UserProfileActivity.this.mProgressDialog != null) {
					UserProfileActivity.this.mProgressDialog.dismiss();
				}

				if (result.isSuccessful()) {
					// CLEAR_TOP with SINGLE_TOP returns to an existing home screen and removes the
					// screens above it, this one included.
					Intent intent = new Intent(UserProfileActivity.this, HomeTabActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					UserProfileActivity.this.startActivity(intent);

					UserProfileActivity.this.finish();

				} else {
					Toast.makeText(UserProfileActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
				}
			};
		};
		task.execute();
	}

	/**
	 * Scales by the horizontal dpi over the default density of 160. For example, with xdpi 320,
	 * 140 dp becomes round(140 * 2) = 280 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;    
	}
	
	
	/**
	 * Acts only on RESULT_OK. A background pick is saved to preferences and shown at once; a photo
	 * pick or shot is decoded twice, once at upload size into mPhoto and once at thumbnail size
	 * for the button.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnImageIntent) {
		super.onActivityResult(requestCode, resultCode, returnImageIntent);
		Log.d("", "imagescaledbefore w,h: " + returnImageIntent);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_CHOOSE_BACKGROUND) {
				// The type decides how BACKGROUND_IMAGE is read: an int resource id for
				// TYPE_DRAWABLE, a URI string for TYPE_BITMAP.
				int backgroundSource = returnImageIntent.getIntExtra(ChooseBackgroundActivity.BACKGROUND_TYPE, -1);
				SharedPreferences backgroundPrefs = getSharedPreferences("app_settings", MODE_PRIVATE);
				Editor editor = backgroundPrefs.edit();
				
				int backgroundInt;
				Drawable backgroundDrawable = null;
				switch(backgroundSource) {
					case ChooseBackgroundActivity.TYPE_DRAWABLE:
						backgroundInt = returnImageIntent.getIntExtra(ChooseBackgroundActivity.BACKGROUND_IMAGE, -1);
						editor.putInt("background_image", backgroundInt);
						backgroundDrawable = getResources().getDrawable(backgroundInt);
						break;
					case ChooseBackgroundActivity.TYPE_BITMAP:
						String backgroundString = returnImageIntent.getStringExtra(ChooseBackgroundActivity.BACKGROUND_IMAGE);
						editor.putString("background_image", backgroundString);
						
						ExifInterface exif = null;
						
						String photoPath = getRealPathFromURI(Uri.parse(backgroundString));

						try {
							exif = new ExifInterface(photoPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						Bitmap thumb = decodeSampledBitmapFromResource(Uri.parse(backgroundString), dpToPx(140), dpToPx(140));
						thumb = ImageUtils.processBitmap(thumb, true, getOrientation(exif),
								dpToPx(140), dpToPx(140));						
						backgroundDrawable = new BitmapDrawable(null, thumb);					
						break;
					// An unknown type leaves the saved preferences untouched, because the editor
					// is never committed.
					default:
						return;
				}
				// "background_changed" is set for every stored change; setChosenBackground reads
				// the type and image keys written here.
				editor.putInt("background_type", backgroundSource);
				editor.putBoolean("background_changed", true);
				editor.commit();
				if (backgroundDrawable!=null) {
					backgroundDrawable.setBounds(0, 0, 70, 70);
					ImageView imageview = (ImageView) findViewById(R.id.iv_groupBackground);
					imageview.setImageDrawable(backgroundDrawable);
				}
			} else if (requestCode == REQUEST_CODE_SELECT_PHOTO || requestCode == REQUEST_CODE_TAKE_PHOTO) {


				// For a gallery pick the URI comes from the result, while for a camera shot
				// mImageUri already holds the file URI given to the camera.
				if (requestCode == REQUEST_CODE_SELECT_PHOTO) {
					mImageUri = returnImageIntent.getData();
				}

				ExifInterface exif = null;

				String photoPath = getRealPathFromURI(mImageUri);

				try {
					String exifPhotoPath = getRealPathFromURI(mImageUri); 
					exif = exifPhotoPath != null ? new ExifInterface(exifPhotoPath) : null;
				} 
				catch (IOException e) {
					e.printStackTrace();
				}

				// Both decodes use the same EXIF orientation: one 120 by 120 copy is kept for
				// upload and one of the thumbnail dimension is shown.
				mPhoto = decodeSampledBitmapFromResource(mImageUri, PHOTO_WIDTH, PHOTO_HEIGHT);
				mPhoto = ImageUtils.processBitmap(mPhoto, true, getOrientation(exif), PHOTO_WIDTH, PHOTO_HEIGHT);


				int thumbSize = getResources().getDimensionPixelOffset(R.dimen.image_sample_size);
				Bitmap thumb = decodeSampledBitmapFromResource(mImageUri, thumbSize, thumbSize);

				thumb = ImageUtils.processBitmap(thumb, true, getOrientation(exif),
						thumbSize, thumbSize);					

				((ImageButton) findViewById(R.id.photoImageButton)).setImageBitmap(thumb);
				mHasPhoto = true;
			}
		}

	}


	/**
	 * Decodes in two passes: the first reads only the image size, from which ImageUtils picks a
	 * sample size for the requested box, and the second decodes the pixels at that size.
	 */
	public Bitmap decodeSampledBitmapFromResource(Uri uri, int reqWidth, int reqHeight) {
		InputStream imageStream = null;
		Log.e("", "URI: " + uri);
		try {
			imageStream = getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(imageStream,null,options);
		IoUtils.closeSilently(imageStream);
		imageStream= null;

		Log.e("", "URI: " + uri);

		// The first stream was consumed and closed by the bounds pass, so a fresh stream is opened
		// for the real decode.
		try {
			imageStream = getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		options.inSampleSize = ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);
		// ARGB_8888 keeps full colour and alpha for the bitmap passed on to
		// ImageUtils.processBitmap.
		options.inPreferredConfig = Config.ARGB_8888;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
		IoUtils.closeSilently(imageStream);
		return bitmap;
	}

	/**
	 * The EXIF orientation, or normal (not rotated) when the EXIF data could not be read.
	 */
	private static int getOrientation(ExifInterface exif) {
		return exif == null ? ExifInterface.ORIENTATION_NORMAL
				: exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	}

	private static final int PHOTO_WIDTH = 120;
	private static final int PHOTO_HEIGHT = 120;


	/**
	 * First step of the save chain. It collects only changed, non-blank profile values, a delete
	 * flag, and a new photo as a JPEG byte part. With nothing to send it goes straight to
	 * updateGroupSettings; otherwise it does so after the call, whatever the outcome.
	 */
	private void updateProfileAndFields() {

		List<NameValuePair> userUpdatedProfile = new ArrayList<NameValuePair>();
		User user = Settings.getInstance().getUser();

		if (wasFieldUpdatedNotEmpty(user.getFirstName(), firstNameET.getText().toString())) {
			userUpdatedProfile.add(new BasicNameValuePair("firstName", firstNameET.getText().toString().trim()));
		}

		if (wasFieldUpdatedNotEmpty(user.getLastName(), lastNameET.getText().toString())) {
			userUpdatedProfile.add(new BasicNameValuePair("lastName", lastNameET.getText().toString().trim()));
		}

		if (wasFieldUpdatedNotEmpty(user.getPhone(), phoneET.getText().toString())) {
			userUpdatedProfile.add(new BasicNameValuePair("phone", phoneET.getText().toString().trim()));
		}

		if (wasFieldUpdatedNotEmpty(user.getEmail(), emailET.getText().toString())) {
			userUpdatedProfile.add(new BasicNameValuePair("email", emailET.getText().toString().trim()));
		}
		// If a new photo was picked after deleting, mHasPhoto is true again, so no delete is sent
		// and the new photo replaces the old one.
		if (mHasInitialPhoto && !mHasPhoto) {
			userUpdatedProfile.add(new BasicNameValuePair("deletePhoto", "true"));
		}
		List<HttpRequestAsyncTask.ByteArrayPair> byteParams = null;
		if (mPhoto != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// JPEG at quality 75, sent as the multipart field "photo".
			mPhoto.compress(Bitmap.CompressFormat.JPEG, 75, baos);
			byte[] photoBytes = baos.toByteArray();
			byteParams = new ArrayList<HttpRequestAsyncTask.ByteArrayPair>();

			byteParams.add(new HttpRequestAsyncTask.ByteArrayPair(photoBytes, "photo"));
		}

		if (userUpdatedProfile.isEmpty() && byteParams == null) {
			updateGroupSettings();
		} else {
			HttpRequestAsyncTask<User> task = new HttpRequestAsyncTask<User>(Consts.BASE_URL + Consts.UPDATE_SELF_PROFILE_SUFFIX, HttpRequestAsyncTask.RequestType.POST, User.class, byteParams) {
				@Override
				protected void onPreExecute() {
					mProgressDialog.show();
				}

				@Override
				protected void onPostExecute(ApiResponse<User> result) {
					// On success the returned user replaces the one in Settings and is saved, so
					// the next screens and the database name use the new values.
					if (result.isSuccessful()) {
						Log.d("", "User Profile Updated: " + result.getResponse().toString());
						Settings.getInstance().setUser(result.getResponse());
						Utils.saveCurrentUserProfileSettings(Settings.getInstance().getUser(), Settings.getInstance().getAccessToken(),
								UserProfileActivity.this);
					} else {
						Log.d("", "User Profile Update FAILED: " + result.getHttpError());
					}
					updateGroupSettings();
				}
			};
			task.execute(userUpdatedProfile);
		}
	}

	/**
	 * Second step of the save chain. All four settings are sent together, but only when at least
	 * one differs from the group's current settings; on failure a toast is shown and the chain
	 * still moves on to the field answers.
	 */
	private void updateGroupSettings() {
		resultIntent = new Intent();
		List<NameValuePair> updatedGroupSettings = new ArrayList<NameValuePair>();
		updatedGroupSettings.add(new BasicNameValuePair("nickname", nicknameET.getText().toString().trim()));
		updatedGroupSettings.add(new BasicNameValuePair("badges", calloutsSW.isChecked() +""));
		updatedGroupSettings.add(new BasicNameValuePair("syncAllEvents", syncAllEventsSW.isChecked() + ""));
		updatedGroupSettings.add(new BasicNameValuePair("syncInvitedEvents", syncInvitedEventsSW.isChecked() +""));
		
		
		
		GroupSettings oldSettings = mGroup.getSettings();
		boolean shouldUpdate = false;
		
		Log.e("", "wasfieldupdated settings call");
		// Each ^ is true when a switch differs from the stored flag, and | joins them without
		// short-circuit. For example, badges unchanged and sync-all turned on give false | true =
		// true. A stored nickname of null against an empty box also counts as changed, because ""
		// does not equal null.
		shouldUpdate = wasFieldUpdated(oldSettings.getNickname(), nicknameET.getText().toString())
				|oldSettings.isBadges() ^ calloutsSW.isChecked()
				|oldSettings.isSyncAllEvents() ^ syncAllEventsSW.isChecked()
				|oldSettings.isSyncInvitedEvents() ^ syncInvitedEventsSW.isChecked();
		
		if (shouldUpdate) {
			HttpRequestAsyncTask<GroupSettingsModel> task = new HttpRequestAsyncTask<GroupSettingsModel>(
					String.format(Consts.BASE_URL + Consts.UPDATE_GROUP_SETTINGS_SUFFIX, mGroup.getId()),
					HttpRequestAsyncTask.RequestType.POST, 
					GroupSettingsModel.class) {
				@Override
				protected void onPreExecute() {
					mProgressDialog.show();
				}


				@Override
				protected ApiResponse<GroupSettingsModel> doInBackground(List<NameValuePair>... params) {
					ApiResponse<GroupSettingsModel> result = super.doInBackground(params);
					if (result.isSuccessful()) {
						DatabaseHelper dbHelper;
						try {
							dbHelper = UserProfileActivity.this.createDatabaseHelper();
						} catch (NullPointerException e) {
							e.printStackTrace();
							return result;
						}
						// The local copy is updated on the background thread from the settings the
						// server returned, not from what was sent.
						dbHelper.setGroupSettings(mGroup.getId(), result.getResponse().getGroupSettings());
					}
					return result;
				}

				@Override
				protected void onPostExecute(ApiResponse<GroupSettingsModel> result) {
					if (result.isSuccessful()) {
						Log.d("", "Group settings Updated: " + result.getResponse().toString());
						// mGroup takes the server's settings so that the group returned by
						// allUpdate reflects them.
						mGroup.setSettings(result.getResponse().getGroupSettings());
					} else {
						Log.d("", "Group settings Update FAILED: " + result.getHttpError());
						Toast.makeText(UserProfileActivity.this, "Settings Update Failed", Toast.LENGTH_SHORT).show();
					}
					updateAnswersFields();
				}
			};
			task.execute(updatedGroupSettings);
		} else {
			updateAnswersFields();			
		}
	}

	/**
	 * Third step of the save chain. Each field's current value is compared with the stored one,
	 * and one request is sent per changed field; the requests run concurrently and
	 * fieldUpdateCallback gathers their results.
	 */
	private void updateAnswersFields() {

		if (mGroup.getGroupFields() == null || mGroup.getGroupFields().length == 0) {
			allUpdate();
			return;
		}

		final GroupField[] oldGroupFields = mGroup.getGroupFields();
		ArrayList<ArrayList<NameValuePair>> fields = new ArrayList<ArrayList<NameValuePair>>();
		for (int i = 0; i < oldGroupFields.length; i++) {
			GroupField oldGroupField = oldGroupFields[i];
			String newValue; 
			Log.e("", "nicutest:"+i+" "+oldGroupField.getType());
			// Field views sit at odd child indexes between dividers, so field i is child 2i+1, for
			// example field 2 is child 5. Checkbox fields keep their value as a String tag, and
			// the others as TextView text.
			if(oldGroupField.getType().equals(Consts.GROUP_FIELD_TYPE.Checkbox.toString()))
				newValue=(String) mGroupFieldsContainer.getChildAt(i*2 + /*skip dividers*/ 1).getTag();
			else
				newValue = ((TextView) mGroupFieldsContainer.getChildAt(i * 2 + /*skip dividers*/ 1)).getText().toString();

			Log.e("", "wasfieldupdated field call");

			if (wasFieldUpdated(oldGroupField.getValue(), newValue)) {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("name", oldGroupField.getName()));
				params.add(new BasicNameValuePair("value", newValue));
				fields.add(params);
			}
		}

		for (ArrayList<NameValuePair> arrayList : fields) {
			Log.e("TAG", "field: " + arrayList.get(0).toString() + " " + arrayList.get(1).toString());
		}
		if (!fields.isEmpty()) {
			// Reset before any task starts, so the counting in fieldUpdateCallback covers only
			// this batch.
			totalFieldsToBeUpdated = fields.size();
			fieldsUpdatedCount = 0;
			for (final ArrayList<NameValuePair> params : fields) {
				HttpRequestAsyncTask<GroupFieldModel> task = new HttpRequestAsyncTask<GroupFieldModel>(
						String.format(Consts.BASE_URL + Consts.SET_GROUP_FIELD_VALUE_SUFFIX, mGroup.getId()),
						HttpRequestAsyncTask.RequestType.POST,
						GroupFieldModel.class) {
					@Override
					protected void onPreExecute() {
						mProgressDialog.show();
					}

					@Override
					protected ApiResponse<GroupFieldModel> doInBackground(List<NameValuePair>... paramLists) {
						return super.doInBackground(paramLists);
					}

					@Override
					protected void onPostExecute(ApiResponse<GroupFieldModel> result) {
						if (result.isSuccessful()) {
							Log.d("", "Group field VALUE Update SUCCES: " + result.getResponse().toString());
						} else {
							Log.d("", "Group settings Update FAILED: " + result.getHttpError());
						}
						// Called for success and failure alike, so the count always reaches the
						// total once every call has answered.
						fieldUpdateCallback(result.isSuccessful(), params);
					}
				};
				task.execute(params);
			}

		} else {
			allUpdate();
		}
	}

	/**
	 * End of the save chain: it closes the progress dialog, returns the group under "group_key"
	 * with RESULT_OK, and finishes the screen.
	 */
	private void allUpdate() {
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}

		resultIntent = new Intent();
		resultIntent.putExtra("group_key", mGroup);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Applies a successful value to the matching field by name; the first pair holds the name and
	 * the second the value. With three changed fields, the third answer, in any order, stores the
	 * fields locally and finishes, even if some calls failed.
	 */
	private void fieldUpdateCallback(boolean success, ArrayList<NameValuePair> newValues) {
		fieldsUpdatedCount++;
		if (success) {
			for (GroupField field : mGroup.getGroupFields()) {
				if (field.getName().equals(newValues.get(0).getValue())) {
					field.setValue(newValues.get(1).getValue());
				}
			}
		}
		if (fieldsUpdatedCount == totalFieldsToBeUpdated) {
			Log.i("", "fieldupdate: " + mGroup);
			databaseHelper.setGroupFieldsForGroup(mGroup);

			allUpdate();
		}
	}

	/**
	 * @param oldField
	 * @param newField
	 * @return true if field is non empty and was updated, false in all other cases
	 */
	private boolean wasFieldUpdatedNotEmpty(String oldField, String newField) {
		// Blank input never counts as a change, so these profile values cannot be cleared from
		// here. Input is trimmed before comparing: old "Ann" and new " Ann " is no change.
		return newField != null && !newField.trim().equals("") && !newField.trim().equals(oldField);
	}


	/**
	 * Unlike the profile check, an empty value does count, so a group answer or nickname can be
	 * cleared; newField must not be null.
	 */
	private boolean wasFieldUpdated(String oldField, String newField) {
		Log.e("", "wasFieldUpdated: "+oldField + " " + newField);
		return !newField.trim().equals(oldField);
	}

	/**
	 * Does not call super, so back never closes the screen directly; it closes only when the save
	 * chain reaches allUpdate.
	 */
	@Override
	public void onBackPressed() {
		updateProfileAndFields();
	}

	private String getRealPathFromURI(Uri contentURI) {
		Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
		if (cursor == null) { // no content provider row; use the URI path itself
			return contentURI.getPath();
		} else { // a provider without the DATA column, or with no row, gives no path
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA); 
			String path = idx != -1 && cursor.moveToFirst() ? cursor.getString(idx) : null;
			cursor.close();
			return path;
		}
	}

	/**
	 * Creates a uniquely named file inside a ".temp" folder at the external storage root; any
	 * failure is thrown to takePhotoClicked, which shows a toast.
	 */
	private File createTemporaryFile(String part, String ext) throws Exception
	{
		File tempDir= Environment.getExternalStorageDirectory();
		tempDir=new File(tempDir.getAbsolutePath()+"/.temp/");
		if(!tempDir.exists())
		{
			// mkdir creates only the last folder level, which is enough because the storage root
			// already exists.
			tempDir.mkdir();
		}
		// The temp-file call places random characters between the prefix and the extension, so
		// repeated shots do not collide.
		return File.createTempFile(part, ext, tempDir);
	}

	public void changePasswordClicked(View v) {
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		startActivity(intent);
	}

}
