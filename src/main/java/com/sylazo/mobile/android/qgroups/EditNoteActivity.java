/*
 * Lets the user create a note in a group, or edit an existing one, with a title, a description and
 * at most one attached photo or video, then posts it to the server and caches the returned note
 * locally. onCreate reads the note and group from the launching intent and fills the fields. The
 * photo and video dialogs start camera or picker activities. onActivityResult decodes the returned
 * media into mPhoto, or into mVideoPath and mVideoThumbnail, and clears the other kind. saveNote
 * validates the text, builds form, byte and file parameters from that shared state, and runs an
 * HttpRequestAsyncTask that writes the result to the per-user database before finishing with
 * RESULT_OK.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.NewsItemModel;
import com.sylazo.mobile.android.qgroups.models.Note;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.ImageUtils;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Utils;
import com.sylazo.mobile.android.qgroups.utils.Validation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EditNoteActivity extends GroupSearchableActivityBase {

    /**
     * The request codes tell onActivityResult which started activity a result belongs to; it
     * checks the photo codes and the video codes in pairs.
     */
    private static final int REQUEST_CODE_SELECT_PHOTO = 2;
    private static final int REQUEST_CODE_TAKE_PHOTO = 3;
    private static final int REQUEST_CODE_SELECT_VIDEO = 4;
    private static final int REQUEST_CODE_TAKE_VIDEO = 5;

    /**
     * The photo to upload, decoded with PHOTO_WIDTH by PHOTO_HEIGHT as its target size; saveNote
     * compresses it to JPEG only when the note is sent.
     */
    private Bitmap mPhoto;
    /**
     * For a camera shot this URI is handed to the camera as EXTRA_OUTPUT before it starts, so
     * onActivityResult knows where the image was written; a gallery pick replaces it with the
     * returned data URI.
     */
    private Uri mImageUri;

    private static final int PHOTO_WIDTH = 480;
    private static final int PHOTO_HEIGHT = 320;

    /**
     * Set only when the loaded note already had a photo; with mHasPhoto false it tells saveNote
     * that the user removed it, so deletePhoto is sent.
     */
    private boolean mHasInitialPhoto;
    private boolean mHasPhoto;

    private EditText mName;
    private EditText mDescription;
    private AlertDialog mPhotoDialog;
    private Note mNote;
    private Group mGroup;
    private ProgressDialog mProgressDialog;

    /**
     * Thumbnail sent as the "videoThumbnail" byte part whenever a video is held and no photo is.
     */
    private Bitmap mVideoThumbnail;

    private Uri mVideoUri;

    /**
     * Set only after the chosen video passes the size check; while non-null, saveNote attaches the
     * file at this path as the "video" part.
     */
    private String mVideoPath;

    /**
     * Video counterpart of mHasInitialPhoto; compared with mHasVideo to decide whether deleteVideo
     * is sent.
     */
    private boolean mHasInitialVideo;

    private boolean mHasVideo;

    /**
     * The database name joins the current user's first name and id, so first name X with id 7
     * gives "X7.db" and each user gets a separate cache; saveNote catches a NullPointerException
     * from this call and skips caching.
     */
    private DatabaseHelper createDatabaseHelper() {
        String databaseName = Settings.getInstance().getUser().getFirstName()
                + Settings.getInstance().getUser().getId() + ".db";
        Log.i(getLocalClassName(),
                "onCreate Initializing databasehelper for: " + databaseName);
        return new DatabaseHelper(getApplicationContext(), databaseName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras supply the note to edit, which is null for a new note, and its group; the
        // group must be present because its settings and name are read right away.
        mNote = (Note) getIntent().getSerializableExtra("news_item");
        mGroup = (Group) getIntent().getSerializableExtra("group_key");

        // The title is the group's nickname, or the group name when the group has no settings or
        // the nickname is null or blank.
        String nickname = null;
        if (mGroup.getSettings() != null) {
            nickname = mGroup.getSettings().getNickname();
        }
        if (nickname == null || nickname.trim().equals("")) {
            nickname = mGroup.getName();
        }

        setTitle(nickname);
        setContentView(R.layout.activity_edit_note);
        mName = (EditText) findViewById(R.id.nameET);
        mDescription = (EditText) findViewById(R.id.descriptionET);
        // An existing note prefills both fields; if it has both a photo and a video thumbnail,
        // only the photo is shown and flagged, because the video branch is an else.
        if (mNote != null) {
            mName.setText(mNote.getName());
            mDescription.setText(mNote.getDescription());
            if (mNote.getPhoto() != null && !mNote.getPhoto().trim().equals("")) {
                mHasInitialPhoto = true;
                mHasPhoto = true;
                ImageLoader.getInstance().displayImage(mNote.getPhoto(),
                        (ImageButton) findViewById(R.id.photoImageButton));
            } else if (mNote.getVideoThumbnail() != null && !mNote.getVideoThumbnail().trim().equals("")) {
                mHasInitialVideo = true;
                mHasVideo = true;
                ImageLoader.getInstance().displayImage(mNote.getVideoThumbnail(),
                        (ImageButton) findViewById(R.id.videoImageButton));
            }

        }

        // Not cancelable, so the user cannot dismiss it while a save request runs; the task in
        // saveNote shows it first and hides it when the request ends.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Loading...");

    }

    /**
     * Leaves directly only when editing a note whose title and description are unchanged; a new
     * note, or any text change, shows the dialog from Utils.getTaintedDialog instead. Photo and
     * video changes are not compared here.
     */
    @Override
    public void onBackPressed() {
        if (mNote != null && mName.getText().toString().equals(mNote.getName())
                && mDescription.getText().toString().equals(mNote.getDescription())) {
            finish();
        } else {
            Utils.getTaintedDialog(this).show();
        }


    }

    /**
     * Takes a View so it can serve as a click handler; nothing is sent unless both text fields
     * pass validation.
     */
    public void saveNote(View v) {

        final String name = mName.getText().toString();
        final String description = mDescription.getText().toString();

        // A LinkedHashMap keeps insertion order, so the fields reach validation as Title, then
        // Description.
        Map<String, String> toBeValidated = new LinkedHashMap<String, String>();
        toBeValidated.put("Title", name);
        toBeValidated.put("Description", description);

        List<String> invalidFields = Validation.validateNotEmpty(toBeValidated);
        // Each invalid field adds "<field> is required." and a newline, and trim drops the last
        // newline; with both fields empty the toast reads "Title is required.\nDescription is
        // required.".
        StringBuilder errorMessage = new StringBuilder();
        for (String field : invalidFields) {
            errorMessage.append(field).append(" is required.").append("\n");
        }

        if (errorMessage.length() > 0) {
            Toast.makeText(this, errorMessage.toString().trim(), Toast.LENGTH_SHORT).show();
            return;
        }

        // Create request params
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("description", description));

        List<HttpRequestAsyncTask.FileBodyPair> fileBodyParams = null;

        // Only a video chosen in this session sets mVideoPath, so a video the note already had on
        // the server is not re-sent.
        if (mVideoPath != null) {
            Log.i("devvideo", "Add video");
            fileBodyParams = new ArrayList<HttpRequestAsyncTask.FileBodyPair>();
            fileBodyParams.add(new HttpRequestAsyncTask.FileBodyPair("video", mVideoPath));
        }

        // A new note posts to notes/add with the group id and, when HomeTabActivity has a last
        // known location, its coordinates. An edit posts to notes/<id>/edit, so id 42 gives
        // "notes/42/edit", and sends a delete flag only when the note started with media that the
        // user has since removed; the photo is checked first.
        String urlPath = "notes/add";
        if (mNote == null) {
            params.add(new BasicNameValuePair("groupID", String.valueOf(mGroup.getId())));
            if (HomeTabActivity.getLastKnownLocation() != null) {
                params.add(new BasicNameValuePair("latitude", String.valueOf(HomeTabActivity.getLastKnownLocation().getLatitude())));
                params.add(new BasicNameValuePair("longitude", String.valueOf(HomeTabActivity.getLastKnownLocation().getLongitude())));
            }
        } else {
            urlPath = String.format("notes/%d/edit", mNote.getId());
            if (mHasInitialPhoto && !mHasPhoto) {
                params.add(new BasicNameValuePair("deletePhoto", "true"));
                Log.i("devvideo", "deletePhoto");
            }else if(mHasInitialVideo && !mHasVideo){
                Log.i("devvideo", "deleteVideo");
                params.add(new BasicNameValuePair("deleteVideo", "true"));
            }
        }

        // The photo wins over the video thumbnail when both could apply, and both are sent as JPEG
        // at quality 75; each check also needs its mHas flag, so deleted media is not sent.
        List<HttpRequestAsyncTask.ByteArrayPair> byteParams = null;

        if (mPhoto != null && mHasPhoto) {
            Log.i("devvideo", "Add photo");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            mPhoto.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            byte[] photo = baos.toByteArray();
            byteParams = new ArrayList<HttpRequestAsyncTask.ByteArrayPair>();
            byteParams.add(new HttpRequestAsyncTask.ByteArrayPair(photo, "photo"));
        }else if(mVideoThumbnail != null && mHasVideo){
            Log.i("devvideo", "Add video thumb");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            mVideoThumbnail.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            byte[] photo = baos.toByteArray();
            byteParams = new ArrayList<HttpRequestAsyncTask.ByteArrayPair>();
            byteParams.add(new HttpRequestAsyncTask.ByteArrayPair(photo, "videoThumbnail"));
        }

        // Create a new HttpRequest and execute it
        HttpRequestAsyncTask<NewsItemModel> aTask = new HttpRequestAsyncTask<NewsItemModel>(
                Consts.BASE_URL + urlPath, HttpRequestAsyncTask.RequestType.POST,
                NewsItemModel.class, byteParams) {
            // Runs on the UI thread before the request, so the blocking dialog is visible for the
            // whole upload.
            @Override
            protected void onPreExecute() {
                mProgressDialog.show();
            }

            // Runs off the UI thread. After a successful response the returned note is cached
            // under the group id: updated for an edit, added for a new note. If building the
            // helper throws a NullPointerException, the response is still returned, uncached, so
            // the UI can finish normally.
            @Override
            protected ApiResponse<NewsItemModel> doInBackground(List<NameValuePair>... params) {
                ApiResponse<NewsItemModel> apiResponse = super.doInBackground(params);
                // Cache the data locally
                if (apiResponse.isSuccessful()) {
                    DatabaseHelper helper = null;
                    try {
                        helper = createDatabaseHelper();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        return apiResponse;
                    }
                    if (mNote != null) {
                        helper.updateNote(apiResponse.getResponse().getNote(), mGroup.getId());
                    } else {
                        helper.addNote(apiResponse.getResponse().getNote(), mGroup.getId());
                    }
                }
                return apiResponse;
            }

            // On success RESULT_OK tells the caller the note changed, and the activity closes. On
            // failure the HTTP error is shown and the activity stays open with the user's input,
            // so the save can be tried again.
            @Override
            protected void onPostExecute(ApiResponse<NewsItemModel> result) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                if (result.isSuccessful()) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Log.e("", result.getHttpError());
                    Toast.makeText(EditNoteActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The file parts are set apart from the constructor and are null when no new video was
        // chosen.
        aTask.setFileBodyParams(fileBodyParams);

        // The form pairs passed here become the varargs params of doInBackground.
        aTask.execute(params);

    }

    /**
     * The dialog's delete entry is shown only while a video is held. The dialog is stored in
     * mPhotoDialog, which the photo dialog shares, so the take, choose and delete handlers can
     * dismiss whichever one is open. The Cancel listener is empty because the button already
     * closes the dialog.
     */
    public void videoClicked(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        View layout = getLayoutInflater().inflate(R.layout.layout_video_dialog, null);
        layout.findViewById(R.id.deleteVideo).setVisibility(mHasVideo ? View.VISIBLE : View.GONE);
        builder.setView(layout);
        mPhotoDialog = builder.create();
        mPhotoDialog.show();

    }

    /**
     * The capture starts only if some installed app can handle the intent; otherwise the tap does
     * nothing after the dialog closes.
     */
    public void takeVideoClicked(View v) {
        mPhotoDialog.dismiss();
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takeVideoIntent, REQUEST_CODE_TAKE_VIDEO);
        }
    }

    public void chooseVideoClicked(View v) {
        mPhotoDialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_CODE_SELECT_VIDEO);
    }

    /**
     * Clears every piece of new-video state and resets the button icon, while mHasInitialVideo
     * stays set, so saving an edited note then sends deleteVideo.
     */
    public void deleteVideoClicked(View v) {
        mVideoPath = null;
        mVideoThumbnail = null;
        mHasVideo = false;
        ((ImageButton) findViewById(R.id.videoImageButton)).setImageResource(R.drawable.ic_camera);
        mPhotoDialog.dismiss();
    }

    /**
     * Same dialog pattern as videoClicked, with the delete entry shown only while a photo is held.
     */
    public void photoClicked(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        View layout = getLayoutInflater().inflate(R.layout.layout_photo_dialog, null);
        layout.findViewById(R.id.deletePhoto).setVisibility(mHasPhoto ? View.VISIBLE : View.GONE);
        builder.setView(layout);
        mPhotoDialog = builder.create();
        mPhotoDialog.show();
    }

    /**
     * A temporary file is created only to reserve a unique name in the .temp folder, then deleted
     * so the camera can write the image there. If creating it throws, for example when external
     * storage is unavailable, a toast is shown and the camera is not started.
     */
    public void takePhotoClicked(View view) {
        mPhotoDialog.dismiss();
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = null;
        try {
            file = createTemporaryFile("picture", ".jpg");
            file.delete();
        } catch (Exception e) {
            Toast.makeText(this, "Please check SD card! Image shot is impossible!", 10000).show();
            return;
        }

        mImageUri = Uri.fromFile(file);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(intentCamera, REQUEST_CODE_TAKE_PHOTO);
    }

    /**
     * Clears the photo and resets its icon; mHasInitialPhoto stays set, so saving an edit sends
     * deletePhoto.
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
     * Maps a content URI to a file path through the MediaStore DATA column, which ExifInterface
     * and File need. When the resolver returns no cursor, the URI's own path is used.
     */
    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        String result;
        if (cursor == null) {
            result = contentURI.getPath();
        } else {
            // Only the first row is read; a content URI here is expected to name a single item.
            // A provider without the DATA column, or with no row, gives no path.
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = idx != -1 && cursor.moveToFirst() ? cursor.getString(idx) : null;
            cursor.close();
        }
        return result;
    }

    /**
     * The folder is ".temp" under the external storage root and is created if missing.
     * createTempFile adds a generated part between prefix and suffix, giving a name such as
     * "picture" followed by digits and ".jpg".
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
     * Only RESULT_OK is handled, so a cancelled pick or capture leaves the current photo and video
     * state unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("", "imagescaledbefore w,h: " + data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_PHOTO || requestCode == REQUEST_CODE_TAKE_PHOTO) {
                // Retrieved from the gallery
                if (requestCode == REQUEST_CODE_SELECT_PHOTO) {
                    mImageUri = data.getData();
                }

                // Orientation is read from EXIF via the file path; when there is no path, or
                // ExifInterface throws, ORIENTATION_NORMAL is used.
                ExifInterface exif = null;

                getRealPathFromURI(mImageUri);
                try {
                    String photoPath = getRealPathFromURI(mImageUri);
                    exif = photoPath != null ? new ExifInterface(photoPath) : null;

                } catch (IOException e) {
                    e.printStackTrace();
                }

                int orientation = exif != null
                        ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                        : ExifInterface.ORIENTATION_NORMAL;

                // The image is decoded twice: once at PHOTO_WIDTH by PHOTO_HEIGHT for the upload
                // kept in mPhoto, and once at the image_sample_size dimension for the button
                // preview. Each copy gets the same orientation handling.
                mPhoto = decodeSampledBitmapFromResource(mImageUri, PHOTO_WIDTH, PHOTO_HEIGHT);

                // Check the orientation of the image and display it correctly
                mPhoto = ImageUtils.processBitmap(mPhoto, true, orientation, PHOTO_WIDTH, PHOTO_HEIGHT);

                // getDimensionPixelOffset turns the dimension resource into whole pixels, used
                // here as both width and height.
                int sampleSize = getResources().getDimensionPixelOffset(R.dimen.image_sample_size);
                Bitmap bitmap = decodeSampledBitmapFromResource(mImageUri, sampleSize, sampleSize);
                bitmap = ImageUtils.processBitmap(bitmap, true, orientation, sampleSize, sampleSize);

                ((ImageButton) findViewById(R.id.photoImageButton)).setImageBitmap(bitmap);
                ((ImageButton) findViewById(R.id.videoImageButton)).setImageResource(R.drawable.ic_camera);
                // A new photo discards any chosen video and resets the video icon, so at most one
                // kind of media is sent.
                mHasPhoto = true;
                mVideoPath = null;
                mVideoUri = null;
                mVideoThumbnail = null;
                mHasVideo = false;

            } else if (requestCode == REQUEST_CODE_SELECT_VIDEO || requestCode == REQUEST_CODE_TAKE_VIDEO) {

                mVideoUri = data.getData();
                // The path is kept only once the checks below accept the video.
                String videoPath = getRealPathFromURI(mVideoUri);

                // The video id is the last segment of the URI string, so ".../video/media/17"
                // gives 17; a last segment that is not a number is rejected with a toast.
                String[] idList = mVideoUri.toString().split("/");
                if (idList == null || idList.length == 0) {
                    return;
                }

                Long videoId = -1L;

                // Parse the video ID, and return if it is not correct
                try {
                    videoId = Long.parseLong(idList[idList.length - 1]);
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "You cannot upload this video", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Check the video file size, and return if it cannot be uploaded
                ContentResolver crThumb = getContentResolver();
                // A null path makes the File constructor throw, and that case is caught below and
                // rejected like any other failure.
                BitmapFactory.Options options = new BitmapFactory.Options();
                try {
                    File file = new File(videoPath);

                    // 8 MB max.
                    if (file.length() > 8000000) {
                        Toast.makeText(this, "You cannot upload a video larger than 8 MB", Toast.LENGTH_SHORT).show();
                        return;
                    }

                } catch (Exception e) {
                    Toast.makeText(this, "You cannot upload this video", Toast.LENGTH_SHORT).show();
                    return;

                }
                // The MINI_KIND thumbnail for this MediaStore id is loaded at inSampleSize 1, so
                // it is not shrunk any further.
                mVideoPath = videoPath;
                options.inSampleSize = 1;
                mVideoThumbnail = MediaStore.Video.Thumbnails.getThumbnail(crThumb, videoId, MediaStore.Video.Thumbnails.MINI_KIND, options);

                // Set the video thumbnail
                ((ImageButton) findViewById(R.id.videoImageButton)).setImageBitmap(mVideoThumbnail);
                ((ImageButton) findViewById(R.id.photoImageButton)).setImageResource(R.drawable.ic_camera);

                // Set the state and reset the photo
                mHasVideo = true;
                // A chosen video discards the photo, so saveNote sends the video thumbnail instead
                // of photo bytes.
                mPhoto = null;
                mHasPhoto = false;

            }

        }
    }

    /**
     * Decodes in two passes so a large image never loads at full size. The first pass reads only
     * dimensions into options; calculateInSampleSize then picks the downsampling factor from those
     * bounds and the requested size. Failures to open the stream are only logged, and the result
     * is whatever the second decodeStream returns, which is null when nothing can be decoded.
     */
    public Bitmap decodeSampledBitmapFromResource(Uri uri, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        InputStream imageStream = null;
        Log.e("", "URI: " + uri);
        try {
            imageStream = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills in outWidth and outHeight and allocates
        // no pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(imageStream, null, options);
        IoUtils.closeSilently(imageStream);

        // Calculate inSampleSize
        imageStream = null;
        Log.e("", "URI: " + uri);
        try {
            // A consumed stream cannot be rewound, so the URI is opened again for the real decode.
            imageStream = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        options.inSampleSize = ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);
        // ARGB_8888 keeps full colour at four bytes per pixel, after inSampleSize has already cut
        // the pixel count.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
        IoUtils.closeSilently(imageStream);
        return bitmap;
    }

}
