/*
 * Runs the screen where a user enters a group name, a description, a public switch and an optional
 * photo, then posts them to the server to create a group. The photo comes either from the camera,
 * which writes to a temporary file whose URI is stored before launch, or from the gallery picker.
 * onActivityResult decodes the image twice, once near 480x320 for upload and once at thumbnail
 * size for the button, both corrected for EXIF orientation. createGroup validates the input,
 * compresses the photo and runs a POST task; on success the group is saved to a per-user local
 * database. If field views exist, createGroupFields posts each field and fieldUpdatedCallback
 * counts the replies until all have answered, while one progress dialog stays up across the whole
 * chain.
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
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.GroupField;
import com.sylazo.mobile.android.qgroups.models.GroupFieldModel;
import com.sylazo.mobile.android.qgroups.models.GroupModel;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.ImageUtils;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Validation;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Extends the fields-maker base activity, whose fieldsContainer and computeAlreadyAddedFields
 * supply the extra group fields sent after the group itself is created.
 */
public class MakeQGroupActivity extends GroupFieldsMakerBaseActivity {

    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera shot; any other
     * code is ignored there.
     */
    private static final int REQUEST_CODE_SELECT_PHOTO = 2;
    private static final int REQUEST_CODE_TAKE_PHOTO = 3;
    /**
     * Target size of the uploaded photo, used both for choosing the decode sample size and for the
     * final processBitmap call.
     */
    private static final int PHOTO_WIDTH = 480;
    private static final int PHOTO_HEIGHT = 320;
    private ProgressDialog mProgressDialog;
    /**
     * Bitmap to upload; null means no photo, which hides the delete option and leaves the photo
     * part out of the create request.
     */
    private Bitmap mPhoto;
    /**
     * For the camera this must be set before launch, because the camera writes to this URI and
     * returns no data; a gallery pick overwrites it with the result URI.
     */
    private Uri mImageUri;
    /**
     * Built anew in photoClicked; the three photo handlers dismiss it, so they rely on that dialog
     * having been shown first.
     */
    private AlertDialog mPhotoDialog;
    /**
     * Set on the background thread once the group is created; each field task reads its id to link
     * the saved fields to this group locally.
     */
    private Group newGroup;
    /**
     * Count of field requests sent in the current batch and count of replies received; the screen
     * closes when they become equal.
     */
    private int mGroupFieldsToBeUpdated = 0;
    private int mGroupFieldsUpdated = 0;

    private DatabaseHelper databaseHelper;

    /**
     * The database file name joins the current user's first name and id, so each user gets a
     * separate file, e.g. first name "Ana" with id 7 gives "Ana7.db". Background callers catch
     * NullPointerException around this call, which covers a missing user in Settings.
     */
    private DatabaseHelper createDatabaseHelper() {
        String dbName = Settings.getInstance().getUser().getFirstName() + Settings.getInstance().getUser().getId() + ".db";
        Log.i(getLocalClassName(), "onCreate Initializing databasehelper for: " +
                dbName);
        return new DatabaseHelper(getApplicationContext(), dbName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = createDatabaseHelper();

        setContentView(R.layout.activity_make_q_group);
        setTitle("Make your own Q Group");

        // Not cancelable, so the user cannot act on the screen while the create request and the
        // field requests run.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setCancelable(false);
    }

    /**
     * Reserves a unique file name on external storage and hands its URI to the camera; if the file
     * cannot be created, a toast is shown and the camera is not started.
     */
    public void takePhotoClicked(View view) {
        mPhotoDialog.dismiss();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo;
        try {
            photo = createTemporaryFile("picture", ".jpg");
            // The empty file is removed so that only the name is kept and the camera creates the
            // file itself.
            photo.delete();
        } catch (Exception e) {
            Toast.makeText(this, "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
            return;
        }
        mImageUri = Uri.fromFile(photo);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PHOTO);
    }

    /**
     * Clears the chosen photo and restores the camera icon, so the next createGroup sends no photo
     * part.
     */
    public void deletePhotoClicked(View view) {
        mPhoto = null;
        ImageButton photoButton = (ImageButton) findViewById(R.id.photoImageButton);
        photoButton.setImageResource(R.drawable.ic_camera);
        mPhotoDialog.dismiss();
    }

    public void choosePhotoClicked(View view) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_SELECT_PHOTO);
        mPhotoDialog.dismiss();
    }

    /**
     * Builds the photo options dialog each time it is opened; the delete option appears only while
     * a photo is set.
     */
    public void photoClicked(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        // The listener is empty because the dialog closes on its own when a button is pressed.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        View dialogView = getLayoutInflater().inflate(R.layout.layout_photo_dialog, null);
        dialogView.findViewById(R.id.deletePhoto).setVisibility(mPhoto == null ? View.GONE : View.VISIBLE);
        builder.setView(dialogView);
        mPhotoDialog = builder.create();
        mPhotoDialog.show();
    }

    public void createGroup(View v) {
        String name = ((TextView) findViewById(R.id.groupNameET)).getText().toString();
        String about = ((TextView) findViewById(R.id.groupAboutET)).getText().toString();
        boolean isPublic = ((Switch) findViewById(R.id.groupIsPublicSwitch)).isChecked();

        // The keys are the labels shown to the user, so each label returned by the validator
        // becomes a line such as "Group name is required."; trim drops the trailing newline.
        Map<String, String> toBeValidated = new HashMap<String, String>();
        toBeValidated.put("Group name", name);
        toBeValidated.put("Group about", about);

        List<String> invalidFields = Validation.validateNotEmpty(toBeValidated);
        StringBuilder errorMessage = new StringBuilder();
        for (String field : invalidFields) {
            errorMessage.append(field).append(" is required.").append("\n");
        }

        if (errorMessage.length() > 0) {
            Toast.makeText(this, errorMessage.toString().trim(), Toast.LENGTH_SHORT).show();
        } else {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", name));
            params.add(new BasicNameValuePair("about", about));
            // The boolean is sent as the text "true" or "false".
            params.add(new BasicNameValuePair("isPublic", "" + isPublic));

            ArrayList<HttpRequestAsyncTask.ByteArrayPair> byteParams = null;
            if (mPhoto != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The photo, already reduced near 480x320, is sent as JPEG at quality 75;
                // byteParams stays null when there is no photo.
                mPhoto.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                byte[] photoBytes = baos.toByteArray();

                byteParams = new ArrayList<HttpRequestAsyncTask.ByteArrayPair>();
                byteParams.add(new HttpRequestAsyncTask.ByteArrayPair(photoBytes, "photo"));
            }

            HttpRequestAsyncTask<GroupModel> task = new HttpRequestAsyncTask<GroupModel>
                    (Consts.BASE_URL + Consts.CREATE_GROUP_SUFFIX,
                            HttpRequestAsyncTask.RequestType.POST,
                            GroupModel.class,
                            byteParams) {
                        @Override
                        protected void onPreExecute() {
                            mProgressDialog.show();
                        }

                        @Override
                        protected ApiResponse<GroupModel> doInBackground(List<NameValuePair>... params) {
                            // The local save runs here, on the background thread, before
                            // onPostExecute, so newGroup is set by the time the field tasks start.
                            ApiResponse<GroupModel> result = super.doInBackground(params);
                            if (result.isSuccessful()) {
                                DatabaseHelper dbHelper;
                                try {
                                    dbHelper = createDatabaseHelper();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                    return result;
                                }
                                dbHelper.addGroup(result.getResponse().getGroup());
                                newGroup = result.getResponse().getGroup();
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(ApiResponse<GroupModel> result) {
                            if (result.isSuccessful()) {
                                Log.d("", "GROUP CREATED: " + result.getResponse().toString());

                                // create group fields
                                int fieldsCount = fieldsContainer.getChildCount();
                                // With no field views the screen closes at once; otherwise the
                                // progress dialog stays up until fieldUpdatedCallback has seen
                                // every field reply.
                                if (fieldsCount == 0) {
                                    mProgressDialog.dismiss();
                                    finish();
                                } else {
                                    createGroupFields(result.getResponse().getGroup().getId());
                                }
                            } else {
                                // On failure the dialog is closed and the server error is shown,
                                // while the screen stays open so the user can retry.
                                if (mProgressDialog != null) {
                                    mProgressDialog.cancel();
                                }
                                Log.d("", "GROUP CREATION FAILED: " + result.getHttpError());
                                Toast.makeText(MakeQGroupActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
            task.execute(params);
        }
    }

    /**
     * Every reply counts, successful or not, so one failed field does not keep the screen open. It
     * runs on the UI thread from onPostExecute, so the counters are never changed concurrently.
     * Example: with three fields the screen closes after the third reply.
     */
    private void fieldUpdatedCallback(ApiResponse<GroupFieldModel> result) {
        mGroupFieldsUpdated++;
        if (mGroupFieldsToBeUpdated == mGroupFieldsUpdated) {
            mProgressDialog.dismiss();
            finish();
        }
    }

    private void createGroupFields(int groupId) {
        ArrayList<GroupField> allFields = computeAlreadyAddedFields(Consts.GROUP_FIELD_TYPE.Checkbox, false);

        // Both counters are reset before any request starts, so replies are compared against this
        // batch only.
        mGroupFieldsToBeUpdated = allFields.size();
        mGroupFieldsUpdated = 0;

        for (GroupField groupField : allFields) {
            HttpRequestAsyncTask<GroupFieldModel> task = new HttpRequestAsyncTask<GroupFieldModel>
                    (String.format(Consts.BASE_URL + Consts.ADD_GROUP_FIELD_SUFFIX, groupId),
                            HttpRequestAsyncTask.RequestType.POST,
                            GroupFieldModel.class) {
                        @Override
                        protected ApiResponse<GroupFieldModel> doInBackground(List<NameValuePair>... params) {
                            ApiResponse<GroupFieldModel> result = super.doInBackground(params);
                            if (result.isSuccessful()) {
                                DatabaseHelper dbHelper;
                                try {
                                    dbHelper = createDatabaseHelper();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                    return result;
                                }
                                // The field is stored locally under the id of the group created
                                // just before.
                                dbHelper.addGroupFieldForGroup(result.getResponse().getGroupField(), newGroup.getId());
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(ApiResponse<GroupFieldModel> result) {
                            super.onPostExecute(result);
                            MakeQGroupActivity.this.fieldUpdatedCallback(result);
                        }
                    };
            // Each field goes out as its own request with its own parameter list, so replies may
            // come back in any order.
            task.execute(groupField.getAddParamList());
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("", "imagescaledbefore w,h: " + data);

        // For the camera the URI was already saved in takePhotoClicked.
        if (resultCode == RESULT_OK
                && (requestCode == REQUEST_CODE_SELECT_PHOTO || requestCode == REQUEST_CODE_TAKE_PHOTO)) {

            // A gallery pick carries its URI in the result; a camera shot uses the URI stored in
            // takePhotoClicked.
            if (requestCode == REQUEST_CODE_SELECT_PHOTO) {
                mImageUri = data.getData();
            }

            ExifInterface exif = null;
            String photoPath = getRealPathFromURI(mImageUri);

            try {
                photoPath = getRealPathFromURI(this.mImageUri);
                // ExifInterface needs a file path, so a URI that gives no path yields no EXIF
                // data.
                exif = photoPath != null ? new ExifInterface(photoPath) : null;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Without a file path or EXIF data the image is treated as not rotated
            int orientation = exif != null
                    ? exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL)
                    : ExifInterface.ORIENTATION_NORMAL;

            // The photo to upload is decoded near 480x320 while the button thumbnail is decoded
            // separately at the thumbnail dimension, so each keeps its own size. An image that
            // cannot be opened or decoded leaves the photo as it was.
            Bitmap photo = this.decodeSampledBitmapFromResource(
                    mImageUri,
                    PHOTO_WIDTH,
                    PHOTO_HEIGHT);
            if (photo == null) {
                return;
            }

            mPhoto = ImageUtils.processBitmap(
                    photo,
                    true,
                    orientation,
                    PHOTO_WIDTH,
                    PHOTO_HEIGHT);

            // The thumbnail is square, with its side taken from a dimension resource in pixels.
            int thumbSize = getResources().getDimensionPixelOffset(R.dimen.image_sample_size);

            Bitmap thumb = this
                    .decodeSampledBitmapFromResource(mImageUri,
                            thumbSize, thumbSize);

            thumb = ImageUtils.processBitmap(thumb, true,
                    orientation,
                    thumbSize, thumbSize);

            ((ImageButton) findViewById(R.id.photoImageButton)).setImageBitmap(thumb);
        }
    }

    /**
     * Decodes in two passes: the first reads only the image bounds, the second decodes pixels with
     * a sample size picked from those bounds and the requested size, which keeps memory low for
     * large images. A stream cannot be read twice, so it is opened again between the passes.
     */
    public Bitmap decodeSampledBitmapFromResource(Uri uri,
                                                  int reqWidth, int reqHeight) {

        InputStream imageStream = null;

        try {
            Log.e("", "URI: " + uri);
            imageStream = getContentResolver().openInputStream(uri);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageStream, null, options);
        IoUtils.closeSilently(imageStream);

        // The first stream is used up after the bounds pass, so a new one is opened for the pixel
        // decode.
        imageStream = null;

        try {
            Log.e("", "URI: " + uri);
            imageStream = getContentResolver().openInputStream(uri);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Calculate inSampleSize
        options.inSampleSize = ImageUtils.calculateInSampleSize(options,
                reqWidth, reqHeight);

        // Asks for 4 bytes per pixel with full colour and alpha.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
        IoUtils.closeSilently(imageStream);
        return bitmap;
    }

    /**
     * When the resolver returns no cursor, as can happen for the file URI made for the camera, the
     * URI's own path is used. Otherwise the path is read from the DATA column of the first row.
     */
    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null,
                null, null);
        if (cursor == null) {
            return contentURI.getPath();
        } else {
            // A provider without the DATA column, or with no row, gives no path.
            int idx = cursor
                    .getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = idx != -1 && cursor.moveToFirst() ? cursor.getString(idx) : null;
            cursor.close();
            return path;
        }
    }

    /**
     * Temporary files go in a hidden ".temp" folder under external storage, created if absent;
     * createTempFile throws when the folder is unusable, and takePhotoClicked catches that.
     */
    private File createTemporaryFile(String part, String ext) throws Exception {
        File tempDir = Environment.getExternalStorageDirectory();
        tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }
        return File.createTempFile(part, ext, tempDir);
    }

}
