/*
 * Serves as the signed-in home screen. It sends users without a token or user profile to the start
 * screen, loads groups and badges from a per-user database or the network, and lays them out in a
 * paged grid whose page size comes from the pager's measured height. Push messages, which arrive
 * as launch extras, new intents or broadcasts, either mark the per-user database as stale and
 * publish typed notifications, or wait in a queue. The isLoading flag, shared by the group fetch,
 * badge fetch and invite-code join, decides which of the two happens. The queue is replayed
 * whenever one of those finishes or the pager is rebuilt. The pager is built only once both its
 * measured height and the group list exist, so whichever arrives second triggers the build.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.adapters.HomeTabActivityViewPagerAdapter;
import com.sylazo.mobile.android.qgroups.adapters.ViewPagerFragmentGridViewAdapter;
import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Badge;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.GroupSettings;
import com.sylazo.mobile.android.qgroups.models.GroupsModel;
import com.sylazo.mobile.android.qgroups.models.JoinModel;
import com.sylazo.mobile.android.qgroups.models.UpdateModel;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.ui.HorizontalSwipeViewPager;
import com.sylazo.mobile.android.qgroups.utils.BadgesManager;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.ImageUtils;
import com.sylazo.mobile.android.qgroups.utils.QGroupNotificationObject;
import com.sylazo.mobile.android.qgroups.utils.QGroupsNotificationManager;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Utils;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers itself as the grid click listener, the receiver of location fixes and, after clearing
 * all others in onCreate, the only badge fetch listener.
 */
public class HomeTabActivity extends CustomActionBarActivityBase implements AdapterView.OnItemClickListener, LocationListener, BadgesManager.BadgesFetchListener {

    /**
     * Broadcasts with this action that carry the message extra are forwarded to handleNotification
     * by the receiver registered in onCreate.
     */
    public static final String NOTIFICATION_ACTION = "com.sylazo.mobile.android.qgroups.NOTIFICATION";
    private static final String TAG = "HomeTabActivity";
    /**
     * Holds the push text. It is forwarded to StartActivity on redirect, read from launch and new
     * intents and broadcasts, and removed before the activity restarts itself.
     */
    public static final String PUSH_NOTIFICATION_MESSAGE_KEY = "push_notification_message_text";
    private BroadcastReceiver mNotificationBroadcastReceiver;
    private FragmentManager fragmentManager;
    private SharedPreferences mBackgroundPrefs;
    private LocationManager mLocationManager;
    /**
     * Screen size, with the height reduced by the home padding, used as the target size when
     * decoding a custom background photo.
     */
    private int FULL_WIDTH;
    private int FULL_HEIGHT;
    /**
     * Invite code from the StartActivity extras; handleInviteCode sends it at most once.
     */
    private String mCode;
    /**
     * Extra key for alert text that onNewIntent shows in a dialog.
     */
    public static String NOTIFICATION = "notification";

    /**
     * Both task fields are kept so onDestroy can cancel them.
     */
    private HttpRequestAsyncTask<GroupsModel> groupTask;
    private HttpRequestAsyncTask<UpdateModel> updateTask;
    private ProgressDialog mProgressDialog;
    private HorizontalSwipeViewPager mPager;
    private HomeTabActivityViewPagerAdapter mPagerAdapter;
    private CirclePageIndicator titleIndicator;
    
    /**
     * The value -1 means the pager has not been measured yet, and constructViewPager returns
     * without building while it holds.
     */
    private int maxBadgesRowsPerPage = -1;

    /**
     * A null groups array means groups have not been loaded yet; constructViewPager waits for it.
     */
    Group[] groups;
    Badge [] badges;
    
    
    /**
     * Synchronization
     ***/
    private boolean stopUserInteractions = false;
    /**
     * True while a group fetch, badge fetch or invite join is running; notifications arriving
     * meanwhile are queued instead of handled.
     */
    boolean isLoading = false;
    /**
     * Queue of pending push texts, newest first, with no exact duplicates.
     */
    private ArrayList<String> unhandledNotificationMessages = new ArrayList<String>();

    /**
     * Static, so the first fix is visible through getLastKnownLocation even to code without an
     * activity instance.
     */
    private static Location lastKnownLocation;

    /**
     * Built once and reused for every alert shown by onNewIntent.
     */
    private AlertDialog mAlertDialog;

    /**
     * Per-user database, created only after the login check because its file name comes from the
     * user profile.
     */
    private DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "oncreate");
        // Starts before the login check, so the version check runs even when the activity
        // redirects to StartActivity below.
        checkForUpdate();
        
        Log.e("TAG", "OnCreate"); 
        
        
        //Drop notification listeners left by earlier instances
        QGroupsNotificationManager.getInstance().removeAllListener();
        
        //Subscribe to BadgesManager to handle refresh
        BadgesManager.getInstance().clearAllBadgesFetchListener();
        // Clearing first leaves this instance as the only badge listener, so an older instance no
        // longer receives fetch results.
        BadgesManager.getInstance().addBadgesFetchListener(this);


        unhandledNotificationMessages.clear();
        
        // Loads the stored profile so the token and user checks below see the saved login.
        Utils.loadCurrentUserProfileSettings(this);

        // Without a login the activity forwards any push text to StartActivity and finishes. The
        // return skips all setup below, so the database, location manager and receiver stay unset.
        if (Settings.getInstance().getAccessToken() == null || Settings.getInstance().getUser() == null) {
            Log.d(TAG, "start StartActivity");
            Intent intent = new Intent(this, StartActivity.class);
            if (getIntent().hasExtra(PUSH_NOTIFICATION_MESSAGE_KEY)) {
                String message = getIntent().getStringExtra(PUSH_NOTIFICATION_MESSAGE_KEY);
                intent.putExtra(PUSH_NOTIFICATION_MESSAGE_KEY, message);
            }
            startActivity(intent);
            finish();
            return;
        }
        
        
        
        databaseHelper = createDatabaseHelper();
        
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Both providers report with no minimum time or distance; onLocationChanged stops updates
        // after the first fix from either one.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        FULL_WIDTH = dm.widthPixels;
        // The padding dimension is subtracted so the background photo is decoded for the visible
        // area, not the full display.
        FULL_HEIGHT = dm.heightPixels - getResources().getDimensionPixelSize(R.dimen.home_tab_vertical_padding);

        setContentView(R.layout.activity_home);

        // Must follow setContentView, because it looks up the pager view and attaches a pre-draw
        // listener to it.
        constructPager();

        titleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        

        // These buttons come from the base class and are not used on this screen.
        leftActionBarButton.setVisibility(View.GONE);
        rightActionBarButton.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Log.d(TAG, "WE have extras");
            mCode = bundle.getString(StartActivity.CODE_KEY);

        } else {
            Log.d(TAG, "WE DON'T have extras");
        }
        mProgressDialog = new ProgressDialog(this);
        // Cannot be cancelled, so the user waits for the invite-code join that shows it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Loading...");

        // Background choice is stored under background_type and background_image, and a
        // background_changed flag tells onResume to reapply it.
        mBackgroundPrefs = this.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        changeBackground();
        
        if (getIntent().hasExtra(PUSH_NOTIFICATION_MESSAGE_KEY)) {
            String message = getIntent().getStringExtra(PUSH_NOTIFICATION_MESSAGE_KEY);
            Log.d(TAG, message);
            // Queued instead of handled, because no pager or groups exist yet; it is replayed once
            // the pager is built.
            addUnhandledMessage(message);
        }
      
        // Registered last and unregistered in onDestroy.
        registerNotificationReceiver();
    }
    
    public void constructPager() {
    	
		// Defers the page-size calculation to the first pre-draw, when the pager's height is
		// known.
		mPager = (HorizontalSwipeViewPager) findViewById(R.id.pager);
		mPager.setOffscreenPageLimit(0);
		
		mPager.setDrawingCacheEnabled(false);

		ViewTreeObserver vto = mPager.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

		    @Override
		    public boolean onPreDraw() {
		        // The listener removes itself so the calculation runs only once; later size
		        // changes do not recompute it.
		        mPager.getViewTreeObserver().removeOnPreDrawListener(this);
		        // The division is floored before multiplying. For example, a 800 px pager with a
		        // 150 px badge and 50 px text gives 800/200 = 4, times 4 = 16.
		        maxBadgesRowsPerPage = (int) (mPager.getHeight() / (getResources().getDimension(R.dimen.home_badge_height) + getResources().getDimension(R.dimen.home_badge_text_size))) * 4 ;  
		        constructViewPager();
		        Log.e("TAG", "" + maxBadgesRowsPerPage);
				// Returning true lets this frame draw normally.
				return true;
		    }
		});
    }

    
    
    
    
    ////// BROAD CAST RECEIVER METHODS 
    
    
    private void registerNotificationReceiver() {
        // Runs on the main thread and passes the push text to handleNotification, which may queue
        // it if loading.
        mNotificationBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("NotificationBroadcastReceiver", "onReceive");
                if (intent.hasExtra(PUSH_NOTIFICATION_MESSAGE_KEY)) {
                    String message = intent.getStringExtra(PUSH_NOTIFICATION_MESSAGE_KEY);
                    handleNotification(message);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFICATION_ACTION);
        registerReceiver(mNotificationBroadcastReceiver, intentFilter);
    }
    
    
    /**
     * Turns a content URI into a file path, used only so ExifInterface can read orientation. A URI
     * with no content provider falls back to its own path, and the cursor is closed in the finally
     * block.
     */
    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) { // No content provider behind the URI, use its path
            return contentURI.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.getString(idx);
            } finally {
                cursor.close();
            }
        }
    }


    ///// NOTIFICATION HANDLING 
    
    private void handleDelayedNotifications() {
        // Replays the queue in two steps. While not loading, every queued message marks its
        // groups' data as stale. Only the newest message is then passed to handleNotification. For
        // example, with the queue ["Note ... A", "New member ... B"], both groups are marked stale
        // but only the first message is published.
        Log.d(TAG, "handleDelayedNotifications: count:" + unhandledNotificationMessages.size());
        if (unhandledNotificationMessages == null || unhandledNotificationMessages.size() == 0) {
            return;
        }

        // Index 0 is the newest message, because addUnhandledMessage inserts at the front.
        String messageForHandling = unhandledNotificationMessages.get(0);

        if (!isLoading && unhandledNotificationMessages.size() > 0) {
            for (String message : unhandledNotificationMessages) {
                resetDatabaseForMessage(message);
            }
        }

        // Cleared before handleNotification, which may put the message back if loading is still
        // set.
        unhandledNotificationMessages.clear();

        handleNotification(messageForHandling);
    }
    
    /**
     * Marks the matching groups' users, notes or events as unfetched in the per-user database,
     * chosen by the message prefix. A message matching no prefix changes nothing.
     */
    private void resetDatabaseForMessage(String message) {
        // Before the pager exists there are no groups to match against, so nothing is reset.
        if (mPagerAdapter == null) {
            return;
        }
        ArrayList<Group> groupsToUpdate = mPagerAdapter.getGroupForNotification(message);
        Log.d(TAG, "Notification found for: " + groupsToUpdate.size());
        if (groupsToUpdate.size() == 0) {
            return;
        }

        for (Group group : groupsToUpdate) {
            if (message.startsWith("New member")) {
                Log.d(TAG, "NotificationDB: New member");
                databaseHelper.setUnfetchedUsers(group.getId());
            } else if (message.startsWith("New note")) {
                Log.d(TAG, "NotificationDB: New note");
                databaseHelper.setUnfetchedNotes(group.getId());
            } else if (message.startsWith("Note")) {
                Log.d(TAG, "NotificationDB: Note");
                databaseHelper.setUnfetchedNotes(group.getId());
            } else if (message.startsWith("New event")) {
                Log.d(TAG, "NotificationDB: New event");
                databaseHelper.setUnfetchedEvents(group.getId());
            } else if (message.startsWith("Event")) {
                Log.d(TAG, "NotificationDB: Event");
                databaseHelper.setUnfetchedEvents(group.getId());
            }
        }
    }

    /**
     * Empty messages are ignored, and while loading the message is queued. Otherwise the database
     * is marked stale, one notification per matching group is published with a type from the
     * message prefix, and badges are refreshed. When no group matches, only the badge refresh
     * happens.
     */
    private void handleNotification(String message) {
        Log.d(TAG, "handleNotification: " + message);
        if (message == null || message.equals("")) {
            return;
        }
        if (isLoading) {
            Log.d(TAG, "Loading adding delayed notification");
            addUnhandledMessage(message);
            return;
        }
        // Before the pager is built the message stays queued; constructViewPager replays it.
        if (mPagerAdapter == null) {
            addUnhandledMessage(message);
            return;
        }
        resetDatabaseForMessage(message);
        // Matches groups the same way resetDatabaseForMessage did, so the same groups are marked
        // stale and notified.
        ArrayList<Group> groupsToUpdate = mPagerAdapter.getGroupForNotification(message);
        Log.d(TAG, "Notification found for: " + groupsToUpdate.size());

        if (groupsToUpdate.isEmpty()) {
            BadgesManager.getInstance().refreshBadges();
            return;
        }

        for (Group group : groupsToUpdate) {
            // If no prefix matches, the object is still published with its group and raw text but
            // no type set.
            QGroupNotificationObject notification = new QGroupNotificationObject();
            notification.setGroupId(group.getId());
            notification.setRawMessage(message);
            if (message.startsWith("New member")) {
                Log.d(TAG, "Notification: New member");
                notification.setType(QGroupNotificationObject.Type.New_Member);
            } else if (message.startsWith("New note")) {
                Log.d(TAG, "Notification: New note");
                notification.setType(QGroupNotificationObject.Type.New_Note);
            } else if (message.startsWith("Note")) {
                Log.d(TAG, "Notification: Note");
                notification.setType(QGroupNotificationObject.Type.Note);
            } else if (message.startsWith("New event")) {
                Log.d(TAG, "Notification: New event");
                notification.setType(QGroupNotificationObject.Type.New_Event);
            } else if (message.startsWith("Event")) {
                Log.d(TAG, "Notification: Event");
                notification.setType(QGroupNotificationObject.Type.Event);
            }
            QGroupsNotificationManager.getInstance().publishNotification(notification);
        }
        
        BadgesManager.getInstance().refreshBadges();
    }
    
    /**
     * Ignores null or empty text and drops exact duplicates, otherwise inserts at the front. For
     * example, [A] plus B gives [B, A], and adding A again leaves it unchanged.
     */
    private void addUnhandledMessage(String message) {
        if (unhandledNotificationMessages == null || message == null || message.equals("")) {
            return;
        }

        if (unhandledNotificationMessages.size() > 0) {
            for (String str : unhandledNotificationMessages) {
                if (str.equals(message)) {
                    return;
                }
            }
        }
        unhandledNotificationMessages.add(0, message);
    }


    
    
    
    /**
     * Builds the background from the stored choice, clears the change flag so onResume does not
     * rebuild it, and applies it to the root layout.
     */
    protected void changeBackground() {
        Log.d("QG", "Change background");
        Drawable drawable;
  
        // TYPE_DRAWABLE is a bundled drawable id, TYPE_BITMAP is a content URI string, and anything
        // else uses the default background.
        int type = mBackgroundPrefs.getInt("background_type", -1);
        switch (type) {
        case ChooseBackgroundActivity.TYPE_DRAWABLE:
            // Falls back to the bundled bg13 drawable when no id was stored.
            int backgroundInt = mBackgroundPrefs.getInt("background_image", R.drawable.bg13);
            drawable = getResources().getDrawable(backgroundInt);
            break;
        case ChooseBackgroundActivity.TYPE_BITMAP:
            String photoFilePath = mBackgroundPrefs.getString("background_image", null);
            if (photoFilePath != null) {
                String photoPath;
                try {
                    ExifInterface exif = null;
                    // The resolved path is used only for EXIF; the bitmap itself is decoded from
                    // the URI stream.
                    photoPath = getRealPathFromURI(Uri.parse(photoFilePath));
                    try {
                        exif = new ExifInterface(photoPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Bitmap thumb = decodeSampledBitmapFromResource(Uri.parse(photoFilePath), FULL_WIDTH, FULL_HEIGHT);
                    // The EXIF orientation is passed so ImageUtils can rotate the photo. Both the
                    // decode and the processing target the screen size computed in onCreate.
                    thumb = ImageUtils.processBitmap(thumb, true, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL), FULL_WIDTH, FULL_HEIGHT);
                    drawable = new BitmapDrawable(null, thumb);
                    // This break leaves the switch with the photo drawable. Any exception skips
                    // it, and the code falls through to the default background below.
                    break;
                } catch (Exception e) {}
            }
            drawable = getResources().getDrawable(R.drawable.bg13);
            break;
        default:
            drawable = getResources().getDrawable(R.drawable.bg13);
            break;
        }
        // The flag is cleared whichever branch was taken; commit writes it synchronously.
        SharedPreferences.Editor editor = mBackgroundPrefs.edit();
        editor.putBoolean("background_changed", false);
        editor.commit();
        findViewById(R.id.allLayout).setBackground(drawable);
    }
    
    
    /**
     * Decodes in two passes. The first reads only the image bounds, which sets the options'
     * outWidth and outHeight. The second decodes with a sample size from ImageUtils. BitmapFactory
     * shrinks by powers of two, so a 4000x3000 photo with sample size 4 decodes to 1000x750.
     */
    public Bitmap decodeSampledBitmapFromResource(Uri uri, int reqWidth, int reqHeight) {
        InputStream input = null;
        Log.e("", "URI: " + uri);
        try {
            input = this.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(input, null, options);
        // The first decode consumed the stream, so it is closed and the URI reopened for the real
        // decode.
        IoUtils.closeSilently(input);
        input = null;
        
        Log.e("", "URI: " + uri);

        try {
            input = this.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        options.inSampleSize = ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        IoUtils.closeSilently(input);
        return bitmap;
    }
    

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        
        // The background is rebuilt only when the change flag was set since the last build.
        boolean isBackgroundChanged = mBackgroundPrefs.getBoolean("background_changed", false); 
        
        
        if (isBackgroundChanged) {
        	changeBackground();
		}
        
        // The local array shadows the field. A non-null result means groups were cached, so the
        // network fetch is skipped.
        Group[] groups  = databaseHelper.getGroups();
        Log.i(getLocalClassName(), "Initializing databasehelper groups == NULL");
        if (groups != null) {
            Log.e("Tag", "rrr" + groups.length);

            Badge [] badges = databaseHelper.getBadges();
            
            // Seeds the badge manager's cache from the database so the grid shows counts before
            // any fetch.
            BadgesManager.getInstance().setBadges(badges);
            
            this.groups = groups;
            this.badges = badges;
            
            // With cached data there is no fetch to wait for, so the invite code is handled at
            // once; with no code this clears loading and replays the queue.
            handleInviteCode();
        } else {
            // On the network path, loading stays set until the groups and badges arrive;
            // onBadgesFetchFinished then processes the invite code.
            retrieveGroups(true, null);
        }
        
        // Returns early if the pager is not measured or groups are missing; the pre-draw listener
        // or a later badge fetch builds it instead.
        constructViewPager();
    }
    
    /**
     * Sends a pending invite code as a POST. While the request runs, loading is set and the pager
     * disabled. On success it opens the membership screen with the returned group and approval
     * state, and on failure it shows the HTTP error. Either way it clears loading and replays
     * queued notifications.
     */
    private void handleInviteCode() {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();

        if (mCode == null || mCode.trim().equals("")) {
            isLoading = false;
            handleDelayedNotifications();
            return;
        }
        
        // Set before the request so notifications arriving during the join are queued.
        isLoading = true;
        

        httpParams.add(new BasicNameValuePair("code", mCode));
        // The code is cleared so a later onResume or badge fetch does not submit the same join again.
        mCode = null;

        HttpRequestAsyncTask<JoinModel> task = new HttpRequestAsyncTask<JoinModel>(Consts.BASE_URL + Consts.JOIN_GROUP_SUFFIX, HttpRequestAsyncTask.RequestType.POST, JoinModel.class) {

            @Override
            protected void onPreExecute() {
                mProgressDialog.show();
                if (mPager != null) {
                    mPager.setEnabled(false);
                }
            }

            @Override
            protected void onPostExecute(ApiResponse<JoinModel> result) {
                super.onPostExecute(result);
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (mPager != null) {
                    mPager.setEnabled(true);
                }
                // The response body is read only on success; a failed result shows its error text.
                if (result.isSuccessful()) {
                    Intent intent = new Intent(HomeTabActivity.this, ApplyForMembershipActivity.class);
                    intent.putExtra("group_key", result.getResponse().getGroup());
                    intent.putExtra(ApplyForMembershipActivity.HAS_CODE_KEY, true);
                    intent.putExtra(ApplyForMembershipActivity.IS_APPROVED_KEY, result.getResponse().isApproved());
                    startActivity(intent);
                } else {
                    Toast.makeText(HomeTabActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
                }
                isLoading = false;
                handleDelayedNotifications();
              
            }
        };
        task.execute(httpParams);
    }
    
    /**
     * Fetches the group list. Touch input is blocked while the request runs, and on success the
     * list is written to the per-user database on the worker thread. On failure it clears loading,
     * replays the queue and shows a toast. When forceRefresh is false the activity restarts itself
     * afterwards, whatever the outcome.
     */
    public void retrieveGroups(final boolean forceRefresh, final SwipeRefreshLayout swipeLayout) {
        isLoading = true;
        groupTask = new HttpRequestAsyncTask<GroupsModel>(Consts.BASE_URL + Consts.GET_GROUPS_SUFFIX, HttpRequestAsyncTask.RequestType.GET, GroupsModel.class) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                stopUserInteractions = true;
            }

            @Override
            protected ApiResponse<GroupsModel> doInBackground(List<NameValuePair>... httpParams) {
                ApiResponse<GroupsModel> result = super.doInBackground(httpParams);
                
                if (result.isSuccessful()) {
                	DatabaseHelper database;
                            try {
                                // A separate helper is created on the worker thread; a
                                // NullPointerException, raised when no user is stored, skips the
                                // save and returns the result unchanged.
                                database = createDatabaseHelper();
                                 
                            }catch (NullPointerException e) {
                                e.printStackTrace();
                                return result;
                            }
                            
                            // Saved before onPostExecute, so a later onResume finds the groups in
                            // the database instead of fetching again.
                            database.setGroups(result.getResponse().getGroups());
                        }
                return result;
            }

            @Override
            protected void onPostExecute(ApiResponse<GroupsModel> result) {
                super.onPostExecute(result);
                stopUserInteractions = false;
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(false);
                }
                if (result.isSuccessful()) {
					Log.d("", result.getResponse().toString());
					Log.d("", "Badge Size: " + BadgesManager.getInstance().getAllBadges());
					
					// Loading stays set on success; the badge refresh triggered here is expected
					// to end it.
					BadgesManager.getInstance().refreshBadges();

                    // Only the fields change here; the grid shows them once constructViewPager
                    // next runs, for example in onBadgesFetchFinished.
                    groups = result.getResponse().getGroups();
                    badges = BadgesManager.getInstance().getAllBadges();
                } else {
                    isLoading = false;
                    handleDelayedNotifications();
                    Toast.makeText(HomeTabActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
                }

                // The restart path relaunches the same intent without an animation so the new
                // instance starts from the stored groups.
                if (!forceRefresh) {
                    Intent intent = getIntent();
                    // Removing these extras stops the restarted instance from joining with the
                    // same code or queueing the same push again.
                    intent.removeExtra(StartActivity.CODE_KEY);
                    intent.removeExtra(PUSH_NOTIFICATION_MESSAGE_KEY);
                    finish();
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                Log.e("TAG", "go recreere");
            }
        };
        groupTask.execute();
    }

    /**
     * Opens the web page screen on its FAQ page.
     */
    public void faqClicked(View view) {
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtra(WebPageActivity.WEB_PAGE_KEY, WebPageActivity.PAGE_FAQ);
        startActivity(intent);
    }

    public void makeQGroupClicked(View view) {
        startActivity(new Intent(this, MakeQGroupActivity.class));
    }

    public void joinQGroupClicked(View view) {
        startActivity(new Intent(this, JoinQGroupActivity.class));
    }

    /**
     * Assumes the clicked grid uses ViewPagerFragmentGridViewAdapter; the tapped group is passed
     * whole to GroupInfoActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ViewPagerFragmentGridViewAdapter qListAdapter = (ViewPagerFragmentGridViewAdapter) parent.getAdapter();
        Group group = qListAdapter.getItem(position);
        Log.d("", "onItemClick: " + group.getName());

        Intent intent = new Intent(this, GroupInfoActivity.class);
        intent.putExtra(GroupInfoActivity.GROUP_KEY, group);
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets later getIntent calls, including the restart in
        // retrieveGroups, see the new extras.
        setIntent(intent);

        if (intent.hasExtra(PUSH_NOTIFICATION_MESSAGE_KEY)) {
            String message = getIntent().getStringExtra(PUSH_NOTIFICATION_MESSAGE_KEY);
            Log.d(TAG, "New Intent: Push Notification: " + message);
            // Only queued here; it is handled the next time the queue is replayed, for example
            // when onResume rebuilds the pager.
            addUnhandledMessage(message);
        }
        
        String alertMessage = intent.getStringExtra(NOTIFICATION);

        // The alert appears only when the intent does not mark the membership as approved. One
        // dialog is built once and reused for later intents, each showing its own message.
        if (alertMessage != null && !intent.getBooleanExtra(ApplyForMembershipActivity.IS_APPROVED_KEY, false)) {
            if (mAlertDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setMessage(alertMessage);
                // The button has no action; AlertDialog dismisses itself when it is pressed.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                mAlertDialog = builder.create();
            }
            mAlertDialog.setMessage(alertMessage);
            mAlertDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cancels both network tasks and drops every listener and receiver this activity registered.
     * The null checks cover the login-redirect path, where the location manager and receiver were
     * never set.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (groupTask != null) {
            groupTask.cancel(true);
        }
        if (updateTask != null) {
            updateTask.cancel(true);
        }
        QGroupsNotificationManager.getInstance().removeAllListener();
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        if (mNotificationBroadcastReceiver != null) {
            unregisterReceiver(mNotificationBroadcastReceiver);
        }
        
        BadgesManager.getInstance().removeBadgesFetchListener(this);
        super.onDestroy();
    }

    /**
     * Stores the first fix from either provider and stops all updates, so only one fix is ever
     * recorded per instance.
     */
    @Override
    public void onLocationChanged(Location location) {
        lastKnownLocation = location;
        Log.i("", "LocationChanged: " + location.getLatitude() + " " + location.getLongitude());
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Returns null until some instance has received a location fix.
     */
    public static Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    /**
     * Checks with the server whether this version must be updated. The version name is split on
     * dots and its first two parts fill the URL template, so "2.5.1" sends 2 and 5. A name without
     * a dot cannot fill the second part.
     */
    private void checkForUpdate() {
        Log.i(TAG, "checkForUpdate");
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(
                this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        String version = info.versionName;
        Log.i("", "version: " + version);
        String[] versionSplit =  version.split("\\.");
        updateTask = new HttpRequestAsyncTask<UpdateModel>(String.format(Consts.BASE_URL + Consts.CHECK_FOR_UPDATE, versionSplit[0], versionSplit[1]), HttpRequestAsyncTask.RequestType.GET, UpdateModel.class, false) {
            
            @Override
            protected void onPostExecute(ApiResponse<UpdateModel> result) {
                // A required update clears the stored profile and opens StartActivity with
                // CLEAR_TOP, which signs the user out.
                if (result.isSuccessful() && result.getResponse().isRequireUpdate()) {
                    Intent intent = new Intent(HomeTabActivity.this, StartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Utils.clearCurrentUserProfileSettings(HomeTabActivity.this);
                    startActivity(intent);
                }
            }
        };
        updateTask.execute();
    }

    
    
    ////// BADGES METHODS 
	@Override
	public void onBadgesFetchStarted() {
		// Marks loading so notifications arriving during the fetch are queued.
		isLoading = true;
		
		
	} 

	@Override
	public void onBadgesFetchFinished(Badge[] retrievedBadges, boolean isSuccessful) {
		
		// Loading is cleared on both success and failure, so a pending invite code is sent and
		// queued notifications are always replayed after a fetch.
		isLoading = false;
		
		// Only a successful fetch replaces the badges and rebuilds the pager; a failed one keeps
		// the current grid.
		if (isSuccessful) {
			badges = retrievedBadges;
			constructViewPager();
        }
		
		// Always runs after a fetch. With no code it clears loading and replays the queue; with a
		// code it keeps loading set until the join finishes.
		handleInviteCode();
	}

	/**
	 * Persists fetched badges to the per-user database with a fresh helper, skipping the save when
	 * no user is stored.
	 */
	@Override
	public void onBadgesFetchPreFinished(Badge[] retrievedBadges, boolean isSuccessful) {
		if (isSuccessful) {
			DatabaseHelper database;
            try {
                database = createDatabaseHelper();
                 
            }catch (NullPointerException e) {
                e.printStackTrace();
                return;
            }
			
			database.setBadges(retrievedBadges);
		}
	}

	@Override
	public void onBadgeUpdated(Badge badge) {
		// A single updated badge triggers a full rebuild from the manager's complete badge set.
		badges = BadgesManager.getInstance().getAllBadges();
		constructViewPager();
	}
	
    
    
    
	/// VIEW PAGE METHODS
	
    public void pageIndicator() {
        // Rebinds the dot indicator to the pager after its adapter is replaced, so the dot count
        // matches the new page count.
        titleIndicator.setViewPager(mPager);
        titleIndicator.invalidate();
    }
    
    public void constructViewPager(){
    	// Both guards must pass: the pre-draw sizing and either the database or the network must
    	// have supplied groups.
    	if (maxBadgesRowsPerPage == -1 || groups == null) {
			return;
		}
		if (badges == null) {
			badges = BadgesManager.getInstance().getAllBadges();
		}
		// The cache holds no badges until the first fetch after a group is made; the adapter
		// needs an array.
		if (badges == null) {
			badges = new Badge[0];
		}
        // A new adapter is created on every call, so each rebuild reflects the current groups,
        // badges and page size.
        mPagerAdapter = new HomeTabActivityViewPagerAdapter(getSupportFragmentManager(), groups, badges, maxBadgesRowsPerPage, HomeTabActivity.this.getLayoutInflater(), HomeTabActivity.this, HomeTabActivity.this);
        mPager.setAdapter(mPagerAdapter);
        mPager.invalidate();
        mPager.requestLayout();
        pageIndicator();
        // Replays queued notifications now that the adapter exists to match them against groups.
        handleDelayedNotifications();
    }
    
    
    

    
    /// The DATABASE HANDLING
    private DatabaseHelper createDatabaseHelper() {
    	// The file name joins first name, user id and ".db", so a user "Sam" with id 7 gets
    	// Sam7.db. It needs a stored user; without one this throws, which the worker-thread
    	// callers catch.
    	String databaseName = Settings.getInstance().getUser().getFirstName() + Settings.getInstance().getUser().getId() + ".db";
        Log.i(getLocalClassName(), "onCreate Initializing databasehelper for: " +  databaseName);
        return new DatabaseHelper(getApplicationContext(), databaseName);
    }
    
    
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Consumes every touch while the group fetch runs, so no view in the window receives
        // input.
        if (stopUserInteractions) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }


	/**
	 * Splits a group list into pages of maxBadgesRowsPerPage groups each.
	 */
	public class BadgePagerAdapter extends PagerAdapter{

		public  ArrayList<Group> listOfGroups;
		public  ArrayList<ArrayList<Badge>> listOfBadges;
		public  ArrayList<ArrayList<Group>> listOfPages;
		
		
		public int pagesCount;
		
		public void BadgePagerAdapter(ArrayList<Group> groups) {

			
		}
		
		
		/**
		 * Needs listOfGroups to be set and maxBadgesRowsPerPage to be positive; getCount reads
		 * listOfPages, so this must run first.
		 */
		public void createData(){
			
			listOfPages = new ArrayList<ArrayList<Group>>(); 
			
			for (int i = 0; i < listOfGroups.size(); i++) {
				// A new page starts at every multiple of the page size; 10 groups with size 4 give
				// pages of 4, 4 and 2.
				if (i%maxBadgesRowsPerPage == 0) {
					listOfPages.add(new ArrayList<Group>());
				}
				
				listOfPages.get(i/maxBadgesRowsPerPage).add(listOfGroups.get(i));
			}
			
		}
		
		@Override
		public int getCount() {
			
			return listOfPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's view serves as its own key object.
			return view == object; 
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			return super.instantiateItem(container, position);
		}

		
	}
	
    
	
    /**
     * List adapter for one grid of groups. It keeps a sorted copy of the groups and a badge per
     * group id. Each cell shows the photo, the nickname or name, and the sum of the group's badge
     * counts.
     */
    private static class GroupsAdapter extends BaseAdapter {
        private Group[] groups;
        private LayoutInflater mInflater;
        private int cornerRadius = 10;
        
        private SparseArray<Badge> badgesArray;

        public GroupsAdapter(Group[] groups, Badge[] badges, Context context) {
        	
            // The dimension resource replaces the field's default radius of 10.
            cornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.home_tab_rounded_corner_radius);
            if (groups != null) {
            	
            	// Arrays.asList is backed by the passed array, so the sort also reorders the
            	// caller's array before the copy below is made.
            	List<Group> listOfGroups = Arrays.asList(groups);
            	Collections.sort(listOfGroups);
            	
            	this.groups = listOfGroups.toArray(new Group[groups.length]);
            }
            else {
            	
            	this.groups = new Group[0];
            }
            mInflater = LayoutInflater.from(context);
            
            badgesArray = new SparseArray<Badge>();
            
            if (badges != null &&  badges.length > 0) {
				
            	for (Badge badge : badges) {
					
            		// Keyed by group id; when two badges share an id, the later one replaces the
            		// earlier.
            		badgesArray.append(badge.getGroupID(), badge);
            	}
            	
            }
            
			
        }
        
        
        
        /**
         * Rebuilds the badge map from scratch and redraws the grid, so groups missing from the new
         * array lose their counts.
         */
        public void setBadges( Badge[] badges) {
        	
        	badgesArray = new SparseArray<Badge>();
            
            if (badges != null &&  badges.length > 0) {
				
            	for (Badge badge : badges) {
					
            		badgesArray.append(badge.getGroupID(), badge);
            	}
            	
            }
            
            
        	notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The constructor always sets the array, so this returns 0 only for an empty group
            // list.
            return (groups == null) ? 0 : groups.length;
        }

        @Override
        public Group getItem(int position) {
            return groups[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Matches groups whose name ends the message. "New note in Hiking" matches a group named
         * "Hiking" and also one named "king". A group with an empty name matches every message.
         */
        public ArrayList<Group> getGroupForNotification(String notification) {
            ArrayList<Group> result = new ArrayList<Group>();
            if (groups == null || notification == null || groups.length == 0 || notification.equals("")) {
                return result;
            }

            for (Group group : groups) {
                if (notification.endsWith(group.getName())) {
                    result.add(group);
                }
            }
            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses recycled cells through the tag holder, so views are looked up only when a
            // cell is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.layout_gv_group, parent, false);
                holder.image = (RoundedImageView) convertView.findViewById(R.id.groupImage);
                if (holder.image != null) {
                    holder.image.setCornerRadius(cornerRadius);
                }
                holder.title = (TextView) convertView.findViewById(R.id.groupTitle);
                holder.badges = (TextView) convertView.findViewById(R.id.groupNotifCount);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Group group = groups[position];
            
            // Groups with an empty photo URI show the placeholder; images are cached in memory and
            // on disk, and EXIF rotation is applied.
            DisplayImageOptions options = 
                    new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.placeholder)
                .considerExifParams(true).cacheInMemory(true).cacheOnDisc(true).build();
            ImageLoader.getInstance().displayImage(group.getPhoto(), holder.image, options);
            String title = "";
            GroupSettings groupSettings = group.getSettings();
            if (groupSettings != null) {
                title = group.getSettings().getNickname();
            }
            // A nickname from the group settings wins when it is not blank; otherwise the group
            // name is shown.
            holder.title.setText((title == null || title.trim().equals("")) ? group.getName() : title);
            
            Badge groupBadge = badgesArray.get(group.getId(), null);
            
            
            if (groupBadge != null) {
            	// The count adds pending members, updated events and updated notes. For example, 2
            	// + 1 + 0 shows "3", while a total of 0 hides the label.
            	int badgeCount = groupBadge.getNotApprovedMembers() + groupBadge.getUpdatedEvents() + groupBadge.getUpdatedNotes(); 
                if (badgeCount == 0) {
                    holder.badges.setVisibility(View.GONE);
                    holder.badges.setText("0");
                }else {
                    holder.badges.setVisibility(View.VISIBLE);
                    holder.badges.setText("" + badgeCount);
                }
			}else{
				holder.badges.setVisibility(View.GONE);
                holder.badges.setText("0");
				
			}

            return convertView;
        }

        /**
         * Caches a cell's three views in the cell's tag.
         */
        private static class ViewHolder {
            public RoundedImageView image;
            public TextView title;
            public TextView badges;
        }
    }

	

}
