/*
 * Edits an existing group's name, about text, public visibility and photo, and its text, checkbox
 * and date field definitions, using the group and initial field lists held by
 * GroupFieldsMakerBaseActivity. Saving runs as a chain: updateGroup validates and POSTs the group
 * edit, with an optional JPEG part. On success it stores the returned group in the local database
 * and calls updateGroupFields. That method compares initial and current fields and fires one
 * request per added, changed or removed field. fieldUpdatedCallback counts completions and, on the
 * last one, saves the fields, returns the group in the result intent and finishes.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.GroupField;
import com.sylazo.mobile.android.qgroups.models.GroupFieldModel;
import com.sylazo.mobile.android.qgroups.models.GroupModel;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.ImageUtils;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Validation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AdministrationActivity extends GroupFieldsMakerBaseActivity {

	/**
	 * Every request URL is this base followed by a suffix formatted with the group id.
	 */
	private static final String API_BASE_URL = Consts.BASE_URL;

	/** Request codes for the photo activities **/
	private static final int REQUEST_CODE_SELECT_PHOTO = 2;
	private static final int REQUEST_CODE_TAKE_PHOTO = 3;

	/**
	 * Target size for the photo that is uploaded; the button thumbnail uses a dimension resource
	 * instead.
	 */
	private static final int PHOTO_WIDTH = 480;
	private static final int PHOTO_HEIGHT = 320;

	/**
	 * For the camera this is the file URI handed over as EXTRA_OUTPUT, read back in
	 * onActivityResult; for the picker it is replaced by the URI in the returned intent.
	 */
	private Uri mImageUri;
	/**
	 * Built in choosePhoto; the three photo click handlers dismiss it, so they expect choosePhoto
	 * to have run first.
	 */
	private AlertDialog mPhotoDialog;
	/**
	 * Processed bitmap waiting to be uploaded; null means updateGroup sends no photo part.
	 */
	private Bitmap mPhoto;

	private EditText aboutTheGroupET;
	private EditText groupNameET;
	private Switch groupIsPublicVisibleSW;
	private DatabaseHelper databaseHelper;
	/**
	 * Together with mHasPhoto this decides the deletePhoto parameter: a group that started with a
	 * photo and no longer has one asks the server to delete it.
	 */
	private boolean mHasInitialPhoto;

	private boolean mHasPhoto;
	private ProgressDialog mProgressDialog;
	/**
	 * Completion counter pair for the field requests: updateGroupFields resets both, and each
	 * callback raises the finished count until it equals the total.
	 */
	private int totalFieldTaskCount = 0;
	private int currentFieldTaskFinished = 0;

	/**
	 * Working copy of the group's fields, seeded with the initial fields and patched by name as
	 * each field request succeeds; it becomes the group's field array at the end.
	 */
	private ArrayList<GroupField> mUpdatedGroupFields = new ArrayList<GroupField>();

	/**
	 * Outcome of wasGroupUpdated, used by onBackPressed to choose between leaving, asking to save,
	 * or staying.
	 */
	private enum GroupState {
		UPDATED, HAS_INVALID_VALUES, UNCHANGED
	};

	/**
	 * The database name joins the user's first name, id and ".db", so a user "Ann" with id 7 gets
	 * "Ann7.db"; it reads the user from Settings, and the background caller catches a
	 * NullPointerException from it.
	 */
	private DatabaseHelper createDatabaseHelper() {
		String dbName = Settings.getInstance().getUser().getFirstName()
				+ Settings.getInstance().getUser().getId() + ".db";

		Log.i(getLocalClassName(), "onCreate Initializing databasehelper for: "
				+ dbName);
		return new DatabaseHelper(getApplicationContext(), dbName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_administration);

		databaseHelper = createDatabaseHelper();

		groupNameET = (EditText) findViewById(R.id.groupName);
		aboutTheGroupET = (EditText) findViewById(R.id.aboutTheGroup);
		groupIsPublicVisibleSW = (Switch) findViewById(R.id.groupVisibleSwitch);

		// Not cancelable so the user cannot dismiss it while requests are in flight; it is
		// cancelled on a failed group update or once all field requests are done.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Loading...");
		mProgressDialog.setCancelable(false);

		// mGroup comes from the base class; without it the form stays empty.
		if (mGroup != null) {
			String nickname = null;
			if (mGroup.getSettings() != null) {
				nickname = mGroup.getSettings().getNickname();
			}

			// A null or blank nickname, such as "  ", falls back to the group name for the title.
			if (nickname == null || nickname.trim().equals("")) {
				nickname = mGroup.getName();
			}
			setTitle(nickname);

			groupNameET.setText(mGroup.getName());
			aboutTheGroupET.setText(mGroup.getAbout());
			groupIsPublicVisibleSW.setChecked(mGroup.getIsPublic());

			// Only a non-empty photo URL counts as an initial photo; both flags are set so that
			// deleting it later sends deletePhoto.
			if (mGroup.getPhoto() != null && !mGroup.getPhoto().equals("")) {
				mHasInitialPhoto = true;
				mHasPhoto = true;
				ImageLoader.getInstance().displayImage(mGroup.getPhoto(),
						(ImageButton) findViewById(R.id.photoImageButton));
			}
		}

	}

	/**
	 * Reserves a uniquely named file for the camera app to write into, then starts the camera; the
	 * result is handled in onActivityResult.
	 */
	public void takePhotoClicked(View view) {
		mPhotoDialog.dismiss();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		final File photo;
		try {
			photo = createTemporaryFile("picture", ".jpg");
			// createTempFile leaves an empty file behind; deleting it keeps only the unique name
			// as the camera's target path.
			photo.delete();
		} catch (Exception e) {
			// Any failure to create the file, such as missing external storage, ends here without
			// starting the camera.
			Toast.makeText(this,
					"Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Kept in a field because onActivityResult reads the camera photo from this URI rather
		// than from the returned intent.
		mImageUri = Uri.fromFile(photo);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

		startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);

	}

	/**
	 * Changes only local state and the button image; the server copy is removed on save through
	 * the deletePhoto parameter.
	 */
	public void deletePhotoClicked(View view) {
		mPhoto = null;
		mHasPhoto = false;
		((ImageButton) findViewById(R.id.photoImageButton))
				.setImageResource(R.drawable.ic_camera);
		mPhotoDialog.dismiss();
	}

	/**
	 * The picker returns the chosen image's URI in the result intent, read in onActivityResult.
	 */
	public void choosePhotoClicked(View view) {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_SELECT_PHOTO);
		mPhotoDialog.dismiss();
	}

	/**
	 * Builds the photo dialog from its layout each time; the delete option is shown only while a
	 * photo is present, and Cancel just closes the dialog.
	 */
	public void choosePhoto(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		View view = getLayoutInflater().inflate(R.layout.layout_photo_dialog,
				null);
		view.findViewById(R.id.deletePhoto).setVisibility(
				mHasPhoto ? View.VISIBLE : View.GONE);
		builder.setView(view);
		mPhotoDialog = builder.create();
		mPhotoDialog.show();
	}

	/**
	 * The view argument is not read, so onBackPressed can call this with null.
	 */
	public void updateGroup(View v) {

		String name = ((TextView) findViewById(R.id.groupName)).getText()
				.toString();

		String about = ((TextView) findViewById(R.id.aboutTheGroup)).getText()
				.toString();

		boolean isPublic = ((Switch) findViewById(R.id.groupVisibleSwitch))
				.isChecked();

		// The map keys double as the labels in the error text, so an empty name gives "Group name
		// is required.".
		Map<String, String> toBeValidated = new HashMap<String, String>();
		toBeValidated.put("Group name", name);
		toBeValidated.put("Group about", about);

		List<String> invalidFields = Validation
				.validateNotEmpty(toBeValidated);
		StringBuilder errorMessage = new StringBuilder();
		for (String field : invalidFields) {
			errorMessage.append(field).append(" is required.").append("\n");
		}

		// With any empty field only the toast is shown and no request is sent.
		if (errorMessage.length() > 0) {
			Toast.makeText(this, errorMessage.toString().trim(),
					Toast.LENGTH_SHORT).show();

		} else {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if (mHasInitialPhoto && !mHasPhoto) {
				params.add(new BasicNameValuePair("deletePhoto", "true"));
			}

			List<HttpRequestAsyncTask.ByteArrayPair> byteParams = null;
			// A new photo is compressed to JPEG at quality 75 and sent as a byte part named
			// "photo".
			if (mPhoto != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				mPhoto.compress(Bitmap.CompressFormat.JPEG, 75, baos);
				byte[] photoBytes = baos.toByteArray();
				byteParams = new ArrayList<HttpRequestAsyncTask.ByteArrayPair>();
				byteParams.add(new HttpRequestAsyncTask.ByteArrayPair(photoBytes, "photo"));
			}

			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("about", about));
			// Concatenation turns the boolean into the text "true" or "false".
			params.add(new BasicNameValuePair("isPublic", isPublic + ""));

			if (params.size() > 0 || byteParams != null) {
				HttpRequestAsyncTask<GroupModel> task = new HttpRequestAsyncTask<GroupModel>(
						API_BASE_URL.concat(String.format(
								Consts.EDIT_GROUP_SUFFIX, mGroup.getId())),
						HttpRequestAsyncTask.RequestType.POST, GroupModel.class, byteParams) {

					@Override
					protected void onPreExecute() {
						mProgressDialog.show();
					};

					// Runs off the UI thread, so the returned group is written to the database
					// before onPostExecute; if the helper cannot be built, the result is returned
					// without that write.
					@Override
					protected ApiResponse<GroupModel> doInBackground(
							List<NameValuePair>... params) {
						ApiResponse<GroupModel> result = super
								.doInBackground(params);
						if (result.isSuccessful()) {
							if (result.getResponse() != null) {
								DatabaseHelper dbHelper = null;
								try {
									dbHelper = createDatabaseHelper();
								} catch (NullPointerException e) {
									e.printStackTrace();

									return result;
								}
								dbHelper.updateGroup(result.getResponse()
										.getGroup());
							}
						}
						return result;
					}

					// On success mGroup becomes the server's group and the field updates start,
					// leaving the progress dialog open for them; on failure the dialog closes and
					// the HTTP error is shown.
					@Override
					protected void onPostExecute(ApiResponse<GroupModel> result) {
						if (result.isSuccessful()) {
							Log.d("", "GROUP UPDATED: "
									+ result.getResponse().toString());

							if (mGroup != null) {
								mGroup.setAbout(result.getResponse().getGroup()
										.getAbout());
							}

							mGroup = result.getResponse().getGroup();

							// The field requests use the id of the group just returned, and their
							// completion finishes the activity.
							updateGroupFields(mGroup.getId());

						} else {
							if (mProgressDialog != null) {
								mProgressDialog.cancel();
							}
							Log.d("",
									"GROUP Update FAILED: "
											+ result.getHttpError());
							Toast.makeText(AdministrationActivity.this,
									result.getHttpError(), Toast.LENGTH_SHORT)
									.show();
						}
					}
				};

				task.execute(params);
			} else {
				updateGroupFields(mGroup.getId());
			}
		}
	}

	/**
	 * Starts one asynchronous POST per field without waiting for the others; each result goes to
	 * fieldUpdatedCallback with the same suffix, so the callback knows which kind of change it
	 * was.
	 */
	private void startGroupFieldsUpdate(ArrayList<GroupField> fields,
			final String urlsuffix, boolean hasReturn) {
		List<NameValuePair> params = null;
		for (final GroupField groupField : fields) {
			// The URL carries only the group id; which field is meant travels in the parameter
			// list chosen below.
			HttpRequestAsyncTask<GroupFieldModel> task = new HttpRequestAsyncTask<GroupFieldModel>(
					API_BASE_URL.concat(String.format(urlsuffix,
							mGroup.getId())), HttpRequestAsyncTask.RequestType.POST,
					GroupFieldModel.class, hasReturn) {

				@Override
				protected void onPostExecute(
						ApiResponse<GroupFieldModel> result) {
					fieldUpdatedCallback(result, groupField, urlsuffix);
				}

			};

			// The request body is chosen by comparing the URL template string, so these constants
			// must match the ones passed from updateGroupFields.
			params = null;
			if (urlsuffix.equals(Consts.ADD_GROUP_FIELD_SUFFIX)) {
				params = groupField.getAddParamList();
			} else if (urlsuffix.equals(Consts.UPDATE_GROUP_FIELD_SUFFIX)) {
				params = groupField.getUpdateParamList();
			} else if (urlsuffix.equals(Consts.DELETE_GROUP_FIELD_SUFFIX)) {
				params = groupField.getDeleteParamList();
			}

			task.execute(params);
		}
	}

	/**
	 * Runs on the UI thread once per field request; failed requests leave the working list
	 * unchanged but are still counted, so the activity finishes even if some field requests fail.
	 */
	private void fieldUpdatedCallback(ApiResponse<GroupFieldModel> result,
			GroupField callGroupField, String urlsuffix) {
		if (result.isSuccessful()) {

			if (urlsuffix.equals(Consts.ADD_GROUP_FIELD_SUFFIX)) {
				// An added field is taken from the server response, not from the local copy.
				mUpdatedGroupFields.add(result.getResponse().getGroupField());
			} else if (urlsuffix.equals(Consts.UPDATE_GROUP_FIELD_SUFFIX)) {
				for (int i = 0; i < mUpdatedGroupFields.size(); i++) {
					if (mUpdatedGroupFields.get(i).getName()
							.equals(callGroupField.getName())) {
						// The local field replaces the entry of the same name at the same index,
						// keeping the list order.
						mUpdatedGroupFields.remove(i);
						mUpdatedGroupFields.add(i, callGroupField);
						break;
					}
				}
			} else {
				for (GroupField groupField : mUpdatedGroupFields) {
					if (groupField.getName().equals(callGroupField.getName())) {
						// Removing inside the for-each loop is followed at once by break, so the
						// iterator is never advanced after the list changes.
						mUpdatedGroupFields.remove(groupField);
						break;
					}
				}
			}
		}
		currentFieldTaskFinished++;

		// With, say, two new fields and one deleted, the total is 3 and this branch runs on the
		// third callback, whichever request ends last.
		if (totalFieldTaskCount == currentFieldTaskFinished) {
			GroupField[] resultFields = new GroupField[mUpdatedGroupFields
					.size()];
			int i = 0;
			for (GroupField field : mUpdatedGroupFields) {
				resultFields[i] = field;
				i++;
			}

			mGroup.setGroupFields(resultFields);
			// The merged fields are saved locally before the group is handed back to the caller.
			databaseHelper.setGroupFieldsForGroup(mGroup);

			Intent resultIntent = new Intent();
			resultIntent.putExtra(GROUP_KEY, mGroup);
			setResult(RESULT_OK, resultIntent);

			mProgressDialog.cancel();
			finish();
		}
	}

	/**
	 * Runs the same comparison as updateGroupFields but sends nothing; true when at least one
	 * field was added, changed or removed.
	 */
	protected boolean checkIfGroupFieldsUpdated() {
		ArrayList<GroupField> checkboxFields = computeAlreadyAddedFields(
				Consts.GROUP_FIELD_TYPE.Checkbox, true);
		ArrayList<GroupField> textFields = computeAlreadyAddedFields(
				Consts.GROUP_FIELD_TYPE.Text, true);
		ArrayList<GroupField> dateFields = computeAlreadyAddedFields(
				Consts.GROUP_FIELD_TYPE.Date, true);

		ArrayList<GroupField> updatedFields = new ArrayList<GroupField>();
		ArrayList<GroupField> deletedFields = new ArrayList<GroupField>();
		ArrayList<GroupField> newFields = new ArrayList<GroupField>();

		updateFieldsListsState(initialTextFields, textFields, updatedFields,
				newFields, deletedFields);
		updateFieldsListsState(initialCheckboxFields, checkboxFields,
				updatedFields, newFields, deletedFields);
		updateFieldsListsState(initialDateFields, dateFields, updatedFields,
				newFields, deletedFields);

		return updatedFields.size() + deletedFields.size() + newFields.size() != 0;
	}

	/**
	 * Repeats updateGroup's validation, including its toast, then compares name, about text and
	 * visibility with mGroup; the photo is not part of this check.
	 */
	private GroupState wasGroupUpdated() {
		String name = ((TextView) findViewById(R.id.groupName)).getText()
				.toString();

		String about = ((TextView) findViewById(R.id.aboutTheGroup)).getText()
				.toString();

		boolean isPublic = ((Switch) findViewById(R.id.groupVisibleSwitch))
				.isChecked();

		Map<String, String> toBeValidated = new HashMap<String, String>();
		toBeValidated.put("Group name", name);
		toBeValidated.put("Group about", about);

		List<String> invalidFields = Validation
				.validateNotEmpty(toBeValidated);
		StringBuilder errorMessage = new StringBuilder();
		for (String field : invalidFields) {
			errorMessage.append(field).append(" is required.").append("\n");
		}

		if (errorMessage.length() > 0) {
			Toast.makeText(this, errorMessage.toString().trim(),
					Toast.LENGTH_SHORT).show();
			return GroupState.HAS_INVALID_VALUES;
		} else {
			// The field comparison runs only when the three form values all match the group.
			if (mGroup.getName().equals(name)
					&& mGroup.getAbout().equals(about)
					&& isPublic == mGroup.getIsPublic()
					&& !checkIfGroupFieldsUpdated()) {
				return GroupState.UNCHANGED;
			} else {
				return GroupState.UPDATED;
			}

		}
	}

	/**
	 * Sends the added, updated and deleted group fields to the server and
	 * finishes the activity once all requests are done.
	 */
	protected void updateGroupFields(final int id) {
		ArrayList<GroupField> checkboxFields = computeAlreadyAddedFields(
				Consts.GROUP_FIELD_TYPE.Checkbox, true);
		ArrayList<GroupField> textFields = computeAlreadyAddedFields(
				Consts.GROUP_FIELD_TYPE.Text, true);
		ArrayList<GroupField> dateFields = computeAlreadyAddedFields(
				Consts.GROUP_FIELD_TYPE.Date, true);

		ArrayList<GroupField> updatedFields = new ArrayList<GroupField>();
		ArrayList<GroupField> deletedFields = new ArrayList<GroupField>();
		ArrayList<GroupField> newFields = new ArrayList<GroupField>();

		updateFieldsListsState(initialTextFields, textFields, updatedFields,
				newFields, deletedFields);
		updateFieldsListsState(initialCheckboxFields, checkboxFields,
				updatedFields, newFields, deletedFields);
		updateFieldsListsState(initialDateFields, dateFields, updatedFields,
				newFields, deletedFields);

		for (GroupField f : newFields) {
			Log.i(LOG_TAG, "devtestfield NEW FIELD: "
					+ f.getLabel());
		}

		for (GroupField f : updatedFields) {
			Log.i(LOG_TAG, "devtestfield UPDATED FIELD: "
					+ f.getLabel());
		}

		for (GroupField f : deletedFields) {
			Log.i(LOG_TAG, "devtestfield DELETED FIELD: "
					+ f.getLabel());
		}
		// Both counters are set before any task starts, because each callback compares them.
		currentFieldTaskFinished = 0;
		totalFieldTaskCount = updatedFields.size() + deletedFields.size()
				+ newFields.size();

		// With no field changes the group is returned at once and no field request is made.
		if (totalFieldTaskCount == 0) {
			mProgressDialog.cancel();
			Intent resultIntent = new Intent();
			resultIntent.putExtra(GROUP_KEY, mGroup);
			setResult(RESULT_OK, resultIntent);

			finish();
		} else {
			mProgressDialog.show();
			// Seeding with every initial field lets each callback patch the list by field name.
			mUpdatedGroupFields.addAll(initialTextFields);
			mUpdatedGroupFields.addAll(initialDateFields);
			mUpdatedGroupFields.addAll(initialCheckboxFields);

			// The three kinds start in this order, but they may finish in any order.
			startGroupFieldsUpdate(newFields, Consts.ADD_GROUP_FIELD_SUFFIX, false);
			startGroupFieldsUpdate(deletedFields, Consts.DELETE_GROUP_FIELD_SUFFIX, true);
			startGroupFieldsUpdate(updatedFields, Consts.UPDATE_GROUP_FIELD_SUFFIX,
					false);
		}

	}

	/**
	 * Sorts the fields into updated, new and deleted ones by comparing the
	 * initial fields with the current ones (matched by name).
	 */
	private void updateFieldsListsState(ArrayList<GroupField> initialFields,
			ArrayList<GroupField> currentFields,
			ArrayList<GroupField> updatedFields,
			ArrayList<GroupField> newFields, ArrayList<GroupField> deletedFields) {
		// Mutates currentFields: with initial [a, b] and current [b', c], where b' has a new
		// label, a is deleted, b' is updated and c is new.
		GroupField updatedField = null;
		for (GroupField field : initialFields) {
			updatedField = getMatchingGroupFieldInList(field, currentFields);
			if (updatedField == null) {
				deletedFields.add(field);
				continue;
			} else if (wasFieldUpdated(field, updatedField)) {
				updatedFields.add(updatedField);
			}
			// Removing the matched field here is what keeps it from also being reported as new by the
			// addAll below.
			currentFields.remove(updatedField);
		}
		newFields.addAll(currentFields);
	}

	/**
	 * Fields are matched by name only, and the first match in the list wins.
	 */
	private GroupField getMatchingGroupFieldInList(GroupField field,
			ArrayList<GroupField> list) {
		for (GroupField groupField : list) {
			if (field.getName().equals(groupField.getName())) {
				return groupField;
			}
		}
		return null;
	}

	/**
	 * Checkbox fields compare label, order id, option count, option membership and finally option
	 * order; other types compare only label and order id.
	 */
	private boolean wasFieldUpdated(GroupField oldGroupField,
			GroupField newGroupField) {
		assert oldGroupField.getType().equals(newGroupField.getType()) : "Cannot compare to groupfields with different type";

		if (oldGroupField.getType().equals(Consts.GROUP_FIELD_TYPE.Checkbox.toString())) {
			if (!oldGroupField.getLabel().equals(newGroupField.getLabel())) {
				return true;
			}

			if (oldGroupField.getOrderId() != newGroupField.getOrderId()) {
				return true;
			}

			if (oldGroupField.getOptions().length != newGroupField.getOptions().length) {
				return true;
			}

			// The membership test catches replaced options; after it passes, the joined strings
			// below differ only when the order changed, e.g. [x, y] to [y, x] gives "x/y/" versus
			// "y/x/" and so true.
			List<String> optionsList = Arrays.asList(oldGroupField.getOptions());
			for (String option : newGroupField.getOptions()) {
				if (!optionsList.contains(option)) {
					return true;
				}
			}

			String oldOptions = "";
			String newOptions = "";
			for (int i = 0; i < oldGroupField.getOptions().length; ++i) {
				oldOptions += oldGroupField.getOptions()[i] + "/";
				newOptions += newGroupField.getOptions()[i] + "/";
			}
			Log.e("TAG", oldOptions + "   " + newOptions + "  " + !newOptions.equals(oldOptions));
			if (newOptions.equals(oldOptions)) {
				return false;
			}
			
			return true;
		}
		if (!oldGroupField.getLabel().equals(newGroupField.getLabel())) {
			return true;
		}

		if (oldGroupField.getOrderId() != newGroupField.getOrderId()) {
			return true;
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("", "imagescaledbefore w,h: " + data);
		// A cancelled or failed photo activity leaves the current photo untouched.
		if (resultCode == RESULT_OK) {
			if ((requestCode == REQUEST_CODE_SELECT_PHOTO || requestCode == REQUEST_CODE_TAKE_PHOTO)) {

				if (requestCode == REQUEST_CODE_SELECT_PHOTO) {
					mImageUri = data.getData();
				}

				ExifInterface exif = null;
				getRealPathFromURI(mImageUri);

				try {
					// EXIF is read from a file path, so the URI is resolved to one first; with no
					// path the orientation stays normal.
					String photoPath = getRealPathFromURI(mImageUri);
					exif = photoPath != null ? new ExifInterface(photoPath) : null;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Falls back to normal orientation when there is no file path or the EXIF data
				// cannot be read.
				int orientation = exif != null ? exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL)
						: ExifInterface.ORIENTATION_NORMAL;
				// Decoded twice from the same URI: once at PHOTO_WIDTH x PHOTO_HEIGHT for upload,
				// and once at thumbnail size for the button. An image that cannot be opened or decoded
				// leaves the photo as it was.
				Bitmap photo = decodeSampledBitmapFromResource(mImageUri, PHOTO_WIDTH,
						PHOTO_HEIGHT);
				if (photo == null) {
					return;
				}
				// The decoded bitmap is rotated by the EXIF orientation and fitted to the upload
				// size before being kept for updateGroup.
				mPhoto = ImageUtils.processBitmap(photo, true,
						orientation, PHOTO_WIDTH,
						PHOTO_HEIGHT);

				// The thumbnail is a square whose side comes from the image_sample_size dimension.
				int size = getResources().getDimensionPixelOffset(
						R.dimen.image_sample_size);
				Bitmap thumb = decodeSampledBitmapFromResource(mImageUri, size,
						size);

				thumb = ImageUtils.processBitmap(thumb, true, orientation,
						size, size);

				((ImageButton) findViewById(R.id.photoImageButton))
						.setImageBitmap(thumb);
				mHasPhoto = true;
			}
		}
	}

	/**
	 * Opens the URI twice because a stream can be read only once: the first pass reads just the
	 * image bounds, and the second decodes with a sample size that ImageUtils derives from those
	 * bounds and the requested size.
	 */
	public Bitmap decodeSampledBitmapFromResource(Uri uri, int reqWidth,
			int reqHeight) {
		InputStream imageStream = null;

		Log.e("", "URI: " + uri);
		try {
			imageStream = this.getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(imageStream, null, options);
		// The stream is closed after the bounds pass; the full decode needs a fresh one.
		IoUtils.closeSilently(imageStream);

		imageStream = null;
		Log.e("", "URI: " + uri);
		try {
			imageStream = this.getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		options.inSampleSize = ImageUtils.calculateInSampleSize(options,
				reqWidth, reqHeight);
		// Asks for 32-bit pixels in the full decode; the sample size still reduces the width and
		// height.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
		IoUtils.closeSilently(imageStream);
		return bitmap;
	}

	/**
	 * Makes a .temp folder directly under external storage if it is absent; createTempFile inserts
	 * a generated part between prefix and suffix, so names look like "picture" plus digits plus
	 * ".jpg". Exceptions go to takePhotoClicked.
	 */
	private File createTemporaryFile(String part, String ext) throws Exception {
		File tempDir = Environment.getExternalStorageDirectory();
		tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}
		return File.createTempFile(part, ext, tempDir);
	}

	/**
	 * When the resolver returns no cursor, the URI's own path is used, as for the file URI created
	 * for the camera; otherwise the MediaStore DATA column of the first row is read.
	 */
	private String getRealPathFromURI(Uri contentURI) {
		String result;
		Cursor cursor = getContentResolver().query(contentURI, null, null,
				null, null);
		if (cursor == null) {
			result = contentURI.getPath();
		} else {
			// A provider without the DATA column, or with no row, gives no path.
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			result = idx != -1 && cursor.moveToFirst() ? cursor.getString(idx) : null;
			cursor.close();
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// wasGroupUpdated shows its own toast for empty fields, so HAS_INVALID_VALUES keeps the
		// user on the screen.
		GroupState state = wasGroupUpdated();
		switch (state) {
		case UNCHANGED:
			super.onBackPressed();
			break;
		// "No" leaves without saving; "Yes" runs the full save chain, which closes the activity
		// only when the group and all field requests have completed.
		case UPDATED:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Do you want to save changes to group?");
			builder.setCancelable(true);
			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateGroup(null);
						}
					});
			builder.create().show();
			break;
		case HAS_INVALID_VALUES:
			break;
		default:
			super.onBackPressed();
		}
	}
}
