/*
 * Shows one group's minigroups and members in a sectioned, checkable list, and lets the user
 * email, text, copy to device contacts, or turn into a new minigroup the people who are checked.
 * When the data is already cached, it is read from the local database. Otherwise two HTTP tasks
 * run as a chain: minigroups first, then members. Each task stores its result on a background
 * thread before the UI thread rebuilds the list. The isLoading flag spans that chain and makes the
 * four selection actions ignore taps. Group notifications that arrive during a load are queued and
 * handled one at a time afterwards. Checked state lives on the MiniGroup and User objects, which
 * the nested MembersAdapter reads back for every action.
 */
package com.sylazo.mobile.android.qgroups;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Badge;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.MembersModel;
import com.sylazo.mobile.android.qgroups.models.MiniGroup;
import com.sylazo.mobile.android.qgroups.models.MiniGroupModel;
import com.sylazo.mobile.android.qgroups.models.MiniGroupsModel;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask.RequestType;
import com.sylazo.mobile.android.qgroups.utils.BadgesManager;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.ContactUtils;
import com.sylazo.mobile.android.qgroups.utils.ContactUtils.AccountData;
import com.sylazo.mobile.android.qgroups.utils.OnNotificationReceivedListener;
import com.sylazo.mobile.android.qgroups.utils.QGroupNotificationObject;
import com.sylazo.mobile.android.qgroups.utils.QGroupsNotificationManager;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class MembersActivity extends GroupSearchableActivityBase implements OnItemClickListener,
        OnAccountsUpdateListener, OnNotificationReceivedListener {

    /**
     * Intent extra keys shared with the screens this activity opens: the member detail screen, the
     * minigroup info screen and the pending members screen.
     */
    public static final String USERS_KEY = "users_key";
    public static final String MINIGROUP_KEY = "minigroup_key";
    public static final String GROUP_KEY = "group_key";
    public static final String USER_KEY = "user_key";
    public static final String USER_ADMIN_KEY = "user_admin_key";
    /**
     * Result extra read in onActivityResult; the minigroup info screen sends back the minigroup it
     * deleted under this key.
     */
    public static final String MINIGROUP_DELETED_KEY = "minigroup_deleted_key";
    public static final String MINIGROUP_USERS_KEY = "minigroup_users_key";

    private Group mGroup;

    /**
     * Starts as an empty array, not null, so the updateListView call at the end of onCreate builds
     * an adapter with two empty sections before any data is loaded.
     */
    private MiniGroup[] mMiniGroups = new MiniGroup[0];
    private User[] mMembers = new User[0];

    private ListView mListView;

    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * Kept so onBackPressed can cancel the request that is still running.
     */
    private HttpRequestAsyncTask<MembersModel> mMembersTask;

    private HttpRequestAsyncTask<MiniGroupsModel> mMiniGroupsTask;

    private ProgressDialog mProgressDialog;

    /**
     * Filled by onAccountsUpdated and read by syncClicked; the index chosen in the account dialog
     * is used directly as an index into this list.
     */
    private ArrayList<AccountData> mAccounts;

    private TextView pendingMemberBadgeTV;

    private DatabaseHelper databaseHelper;

    /**
     * FIFO queue of notifications for this group, held until no load is running.
     */
    private ArrayList<QGroupNotificationObject> mNotificationList = new ArrayList<QGroupNotificationObject>();

    /**
     * True from the start of fetchMiniGroups or fetchMembers until the members request completes
     * or a task is cancelled; the selection actions do nothing while it is set.
     */
    private boolean isLoading;

    /**
     * Request code passed to startActivityForResult for the minigroup info screen and checked
     * again in onActivityResult.
     */
    public static final int REQUEST_CODE_MINIGROUP = 1;

    /**
     * The database file name is per signed-in user: first name, then numeric id, then ".db". A
     * user with first name "Ann" and id 42 gets "Ann42.db". Both values come from Settings, so
     * this needs a signed-in user.
     */
    private DatabaseHelper createDatabaseHelper() {
        String dbName = Settings.getInstance().getUser().getFirstName() + Settings.getInstance().getUser().getId()
                + ".db";

        Log.i(getLocalClassName(), "onCreate Initializing databasehelper for: " + dbName);

        return new DatabaseHelper(getApplicationContext(), dbName);
    }

    /**
     * Takes only the head of the queue, so each call handles at most one notification. Later ones
     * wait for the next completed load or the next notification that arrives while idle.
     */
    private void handleDelayedNotifications() {
        Log.d("MembersActivity", "handleDelayedNotifications");

        // Removing before handling means a notification is never handled twice, even if handling
        // triggers another drain.
        if (mNotificationList != null && mNotificationList.size() > 0) {
            QGroupNotificationObject notification = mNotificationList.get(0);
            mNotificationList.remove(0);
            handleNotification(notification);
        } else {
            Log.d("MembersActivity", "mNotificationList is null or is EMPTY");
        }
    }

    /**
     * Only logs the raw message; nothing in the list changes.
     */
    private void handleNotification(QGroupNotificationObject notification) {
        Log.d("MembersActivity", "handleNotification: " + notification.getRawMessage());
    }

    /**
     * Builds the view and the pull-to-refresh wiring. Loading itself happens in onResume, so it
     * runs again every time the screen returns to the foreground.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        databaseHelper = createDatabaseHelper();

        mNotificationList.clear();
        isLoading = false;
        setContentView(R.layout.activity_members);

        // Passing true makes AccountManager call onAccountsUpdated right away, so mAccounts is
        // filled before the user can tap sync.
        AccountManager.get(this).addOnAccountsUpdatedListener(this, null, true);

        // The group must be passed under GROUP_KEY; every later method reads mGroup without a null
        // check.
        mGroup = (Group) getIntent().getSerializableExtra(GROUP_KEY);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Loading...");

        String nickname = null;
        if (mGroup.getSettings() != null) {
            nickname = mGroup.getSettings().getNickname();
        }

        // A null or blank nickname (only spaces, for example) falls back to the group's own name
        // as the screen title.
        if (nickname == null || nickname.trim().equals("")) {
            nickname = mGroup.getName();
        }
        setTitle(nickname);

        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        pendingMemberBadgeTV = (TextView) findViewById(R.id.notifText5);
        mListView = (ListView) findViewById(R.id.membersListView);
        mListView.setOnItemClickListener(this);

        // A pull restarts the whole chain (minigroups, then members). Search stays off until the
        // members request completes and turns it back on.
        ActionBarPullToRefresh.from(this).allChildrenArePullable().listener(new OnRefreshListener() {

            @Override
            public void onRefreshStarted(View arg0) {
                fetchMiniGroups();
                isSearchEnabled = false;
            }
        })
        .setup(mPullToRefreshLayout);

        // The list is empty at this point, because mMiniGroups and mMembers are still the empty
        // arrays set at field initialisation.
        updateListView();
    }

    /**
     * Picks one of three paths from the database's "fetched" flags. If minigroups were never
     * fetched, it shows the spinner and starts the full network chain. If only members are
     * missing, it loads minigroups from the cache and fetches members. If both are cached, it
     * rebuilds the list with no request and drains one queued notification.
     */
    private void initializeMembersData() {

        isSearchEnabled = false;
        // The badge shows how many members are waiting for approval; a count of zero or no badge
        // hides the counter but keeps its space, because INVISIBLE is used rather than GONE.
        Badge badge = BadgesManager.getInstance().getBadgeForGroup(mGroup.getId());
        if (badge != null && badge.getNotApprovedMembers() != 0) {
            pendingMemberBadgeTV.setVisibility(View.VISIBLE);
            pendingMemberBadgeTV.setText(badge.getNotApprovedMembers() + "");
        } else {
            pendingMemberBadgeTV.setVisibility(View.INVISIBLE);
        }

        if (!databaseHelper.areMinigroupsFetched(mGroup.getId())) {
            mPullToRefreshLayout.setRefreshing(true);
            fetchMiniGroups();
        } else {
            mMiniGroups = databaseHelper.getMinigroups(mGroup.getId());
            if (!databaseHelper.areMembersFetched(mGroup.getId())) {
                fetchMembers();
            } else {
                mMembers = databaseHelper.getUsersForGroup(mGroup.getId());
                updateListView();
                handleDelayedNotifications();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initializeMembersData();
        QGroupsNotificationManager.getInstance().addNotificationListener(this);
    }

    /**
     * Cancels any request still running before the activity finishes. A cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so it will not rebuild the list of a closing screen.
     */
    @Override
    public void onBackPressed() {

        if (mMembersTask != null) {
            if (!mMembersTask.isCancelled()) {
                mMembersTask.cancel(true);
            }
        }

        if (mMiniGroupsTask != null) {
            if (!mMiniGroupsTask.isCancelled()) {
                mMiniGroupsTask.cancel(true);
            }
        }

        super.onBackPressed();
    }

    /**
     * Loads the member list. It first stores the list in the database on the worker thread, then
     * sorts it into mMembers on the UI thread, rebuilds the list, clears isLoading and handles one
     * queued notification. It is the last step of the fetchMiniGroups chain and is also called
     * directly when only members are missing from the cache.
     */
    private void fetchMembers() {

        isLoading = true;

        // The suffix is a format pattern; the group id is substituted into it to form the members
        // URL for this group.
        String urlString = String.format(Consts.BASE_URL + Consts.GET_MEMBERS_SUFFIX, mGroup.getId());

        mMembersTask = new HttpRequestAsyncTask<MembersModel>(urlString, RequestType.GET,
                MembersModel.class) {

            protected void onPreExecute() {
                super.onPreExecute();
                isLoading = true;
            };

            protected void onCancelled() {
                super.onCancelled();
                isLoading = false;
            };

            // Runs on the worker thread. It opens its own DatabaseHelper instead of using the
            // activity's field. If building the helper throws NullPointerException, the response
            // is still returned but nothing is cached.
            protected ApiResponse<MembersModel> doInBackground(
                    List<NameValuePair>... params) {

                ApiResponse<MembersModel> response = super.doInBackground(params);

                if (response.isSuccessful()) {

                    DatabaseHelper dbHelper = null;
                    try {
                        dbHelper = createDatabaseHelper();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        return response;
                    }
                    // Stores the fresh member list for this group, so the next
                    // initializeMembersData can take the cached path.
                    dbHelper.setMembers(response.getResponse().getUsers(), mGroup.getId());
                }

                return response;
            };

            // On the UI thread. A failed request only shows the HTTP error and leaves mMembers as
            // it was. Either way, the refresh spinner stops, the list is rebuilt, loading ends and
            // one queued notification is handled.
            protected void onPostExecute(ApiResponse<MembersModel> result) {

                if (result.isSuccessful()) {
                    Log.d("", "Members request SUCCEDED: " + result.getResponse().toString());
                    if (result.getResponse().getUsers() != null) {
                        // Arrays.asList wraps the response array, so the sort also reorders that
                        // array. User's natural ordering is used here, and the adapter then sorts
                        // again by nickname or first name.
                        List<User> membersList = Arrays.asList(result.getResponse().getUsers());

                        Collections.sort(membersList);

                        mMembers = membersList.toArray(new User[membersList.size()]);
                    }
                } else {
                    Log.d("", "Members request FAILED: " + result.getHttpError());
                    Toast.makeText(MembersActivity.this, result.getHttpError(), Toast.LENGTH_SHORT)
                            .show();
                }

                // Search is turned back on only here, which is why the refresh listener and
                // initializeMembersData can switch it off.
                if (mPullToRefreshLayout != null) {
                    mPullToRefreshLayout.setRefreshComplete();
                    isSearchEnabled = true;
                }

                updateListView();
                isLoading = false;
                handleDelayedNotifications();
            };
        };

        mMembersTask.execute();
    }

    /**
     * The viewer counts as an admin if any non-null entry in the group's admin list has the
     * signed-in user's id. The adapter uses this to hide unapproved members from admins.
     */
    private void updateListView() {
        boolean isAdmin = false;
        if (mGroup.getAdminUsers() != null && mGroup.getAdminUsers().length > 0) {
            for (User user : mGroup.getAdminUsers()) {
                if (user != null && user.getId() == Settings.getInstance().getUser().getId()) {
                    isAdmin = true;
                }
            }
        }

        // A new adapter is built on every call, so the adapter's select-all state starts unchecked
        // again. The false argument means pending members are not included.
        mListView.setAdapter(new MembersAdapter(mMiniGroups, mMembers, this, false,
                R.string.minigroups_title, R.string.members_title, isAdmin));
    }

    /**
     * First step of the loading chain. Whatever the outcome, onPostExecute calls fetchMembers, so
     * isLoading stays set until the members request ends.
     */
    private void fetchMiniGroups() {

        // The field is cleared before the request. Until onPostExecute runs, mMiniGroups is
        // null. A failed request reloads the cached minigroups, so the list still shows them.
        mMiniGroups = null;

        isLoading = true;

        // Same URL pattern as fetchMembers, with the minigroups suffix and this group's id.
        String urlString = String.format(Consts.BASE_URL + Consts.GET_MINIGROUPS_SUFFIX, mGroup.getId());

        mMiniGroupsTask = new HttpRequestAsyncTask<MiniGroupsModel>(urlString, RequestType.GET,
                MiniGroupsModel.class) {

            protected void onPreExecute() {
                super.onPreExecute();
            };

            protected void onCancelled() {
                super.onCancelled();
                isLoading = false;
            };

            // Caches the minigroups on the worker thread with its own helper; a
            // NullPointerException while building it skips caching but keeps the response.
            protected ApiResponse<MiniGroupsModel> doInBackground(
                    List<NameValuePair>... params) {
                ApiResponse<MiniGroupsModel> response = super.doInBackground(params);

                if (response.isSuccessful()) {
                    DatabaseHelper dbHelper = null;
                    try {
                        dbHelper = createDatabaseHelper();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        return response;
                    }

                    dbHelper.setMinigroups(response.getResponse().getMiniGroups(), mGroup.getId());
                }

                return response;
            };

            // A successful response with a null minigroup list leaves the field null; the adapter
            // constructor accepts null and shows an empty section.
            protected void onPostExecute(ApiResponse<MiniGroupsModel> result) {

                if (result.isSuccessful()) {
                    Log.d("", "Minigroups request SUCCEDED: " + result.getResponse().toString());
                    if (result.getResponse().getMiniGroups() != null) {
                        mMiniGroups = result.getResponse().getMiniGroups();
                    }
                } else {
                    Log.d("", "Minigroups request FAILED: " + result.getHttpError());
                    mMiniGroups = databaseHelper.getMinigroups(mGroup.getId());
                    Toast.makeText(MembersActivity.this, result.getHttpError(), Toast.LENGTH_SHORT)
                            .show();
                }

                // Chained here rather than started in parallel, so members are always requested
                // after minigroups, whether the minigroup request succeeded or failed.
                fetchMembers();
            };
        };

        mMiniGroupsTask.execute();
    }

    /**
     * Opens an email chooser addressed to every checked member plus every member of every checked
     * minigroup, with the group name in the subject.
     */
    @SuppressWarnings("unchecked")
    public void mailClicked(View v) {
        if (!isLoading) {
            MembersAdapter adapter = (MembersAdapter) mListView.getAdapter();
            List<MiniGroup> minigroups = adapter.getCheckedMinigroups();
            List<User> users = adapter.getCheckedUsers();

            // With nothing checked in either section, only a toast is shown and no chooser opens.
            if (minigroups.isEmpty() && users.isEmpty()) {
                Toast.makeText(this,
                        "You must select at least one member or minigroup to perform this action",
                        Toast.LENGTH_SHORT).show();

                return;
            }

            // After this call, users holds the checked users plus the members of the checked
            // minigroups, without repeats.
            users = getSelectedUsers(users, minigroups);

            // The array is sized for all users; users without email are skipped, and only the
            // filled entries are sent.
            String[] addresses = new String[users.size()];
            int i = 0;
            for (User user : users) {
                if (user.getEmail() != null) {
                    addresses[i] = user.getEmail();
                    i++;
                }
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, "QGroups - " + mGroup.getName());
            intent.setType("text/plain");
            // Arrays.copyOf with length i keeps only the filled slots; with checked users 3 and 2
            // of them having an email, i is 2 and the array sent has 2 entries.
            intent.putExtra(Intent.EXTRA_EMAIL, Arrays.copyOf(addresses, i));
            startActivity(Intent.createChooser(intent, "Send Email"));
        }
    };

    /**
     * Adds to the given list, in place, every member of each checked minigroup. Ids are looked up
     * in mMembers, so an id with no loaded member is skipped. Containment uses User.equals, so a
     * user already checked directly is not added twice. For example, checked user A plus a
     * minigroup of {A, B} gives [A, B]. The same list object is returned.
     */
    private List<User> getSelectedUsers(List<User> users, List<MiniGroup> minigroups) {
        for (MiniGroup miniGroup : minigroups) {
            for (long userId : miniGroup.getUsers()) {
                for (User user : mMembers) {
                    if (user.getId() == userId) {
                        if (!users.contains(user)) {
                            users.add(user);
                        }
                        break;
                    }
                }
            }
        }
        return users;
    }

    /**
     * Opens the SMS app addressed to the phone numbers of the selected people; devices without
     * telephony get a toast instead.
     */
    @SuppressWarnings("unchecked")
    public void textClicked(View v) {
        if (!isLoading) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                MembersAdapter adapter = (MembersAdapter) mListView.getAdapter();
                List<MiniGroup> minigroups = adapter.getCheckedMinigroups();
                List<User> users = adapter.getCheckedUsers();

                if (minigroups.isEmpty() && users.isEmpty()) {
                    Toast.makeText(
                            this,
                            "You must select at least one member or minigroup to perform this action",
                            Toast.LENGTH_SHORT).show();

                    return;
                }

                users = getSelectedUsers(users, minigroups);

                // Numbers are joined with ";" after each one, so two numbers give "555;666;". Null
                // or blank numbers are left out.
                StringBuilder addresses = new StringBuilder();
                for (User user : users) {
                    Log.e("", "sendsmsto:" + user.getPhone());
                    if (user.getPhone() != null && !user.getPhone().trim().equals("")) {
                        addresses.append(user.getPhone()).append(";");
                    }
                }

                Log.e("", "sendsmsto:" + addresses);

                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                // Uses the MMS-SMS directory MIME type with an "address" extra to open the
                // messaging app with recipients filled in. A device with no app for it raises
                // ActivityNotFoundException, which is caught and shown as a toast.
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("address", addresses.toString());
                try {
                    startActivity(smsIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No app on this device can send an sms message", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "You cannot send an sms message from this device",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks which device account to use, then copies the selected people into the contacts of that
     * account. The selection is resolved before the dialog opens, so changes made while the dialog
     * is shown are ignored.
     */
    public void syncClicked(View v) {
        if (!isLoading) {
            MembersAdapter adapter = (MembersAdapter) mListView.getAdapter();
            List<MiniGroup> minigroups = adapter.getCheckedMinigroups();
            List<User> users = adapter.getCheckedUsers();

            if (minigroups.isEmpty() && users.isEmpty()) {
                Toast.makeText(
                        this,
                        "You must select at least one member or minigroup to perform this action",
                        Toast.LENGTH_SHORT).show();

                return;
            }

            @SuppressWarnings("unchecked")
            final List<User> finalUsers = getSelectedUsers(users, minigroups);

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setTitle("Select Account");

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.select_dialog_singlechoice);

            // Checked after the selection, so a user who picked people but has no account sees the
            // account message rather than the selection message.
            if (mAccounts == null || mAccounts.isEmpty()) {
                Toast.makeText(this,
                        "You need a registered account on this device in order to perform this action",
                        Toast.LENGTH_SHORT).show();

                return;
            }
            // Filled in the same order as mAccounts, so the row index the dialog reports in which
            // is also the right index into mAccounts.
            for (AccountData accountData : mAccounts) {
                arrayAdapter.add(accountData.getName());
            }

            builderSingle.setNegativeButton("cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builderSingle.setAdapter(arrayAdapter,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addContacts(finalUsers, mAccounts.get(which));
                        }
                    });
            builderSingle.show();
        }
    }

    /**
     * Shows the blocking progress dialog, creates one contact per user on a new thread, and then
     * goes back to the UI thread to close the dialog and report.
     */
    private void addContacts(final List<User> users, final AccountData account) {
        mProgressDialog.show();

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // Each contact is created on a background thread. One failure does not stop the
                // rest; failures are counted and reported instead of "Sync Completed".
                final int[] failed = new int[1];
                // A single-element array gives the anonymous Runnable a counter it can change,
                // because captured locals must be final.
                for (User user : users) {
                    try {
                        ContactUtils.createContactEntry(user, account, MembersActivity.this);
                    } catch (Exception e) {
                        failed[0]++;
                    }
                }
                // The dialog and the toast must be touched on the UI thread, so the result is
                // posted back with runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        Toast.makeText(MembersActivity.this, failed[0] == 0 ? "Sync Completed"
                                : "Sync failed for " + failed[0] + " of " + users.size() + " contacts",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Asks for a name and creates a minigroup from the checked users plus the members of checked
     * minigroups.
     */
    @SuppressWarnings("unchecked")
    public void makeMiniGroupClicked(View v) {
        if (!isLoading) {
            MembersAdapter adapter = (MembersAdapter) mListView.getAdapter();
            List<MiniGroup> minigroups = adapter.getCheckedMinigroups();
            List<User> users = adapter.getCheckedUsers();

            if (minigroups.isEmpty() && users.isEmpty()) {
                Toast.makeText(
                        this,
                        "You must select at least one member or minigroup to perform this action",
                        Toast.LENGTH_SHORT).show();

                return;
            }

            final List<User> finalUsers = getSelectedUsers(users, minigroups);

            final View dialogView = getLayoutInflater().inflate(
                    R.layout.dialog_simple_input_layout, null);

            AlertDialog fieldNameDialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setMessage(R.string.please_insert_minigroup_name)
                    .setTitle("Minigroup")
                    .setView(dialogView)
                    .setNegativeButton(R.string.cancel_button, null)
                    .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String text = ((EditText) dialogView.findViewById(R.id.text))
                                    .getText().toString();
                            // A name made only of spaces counts as empty: no request is sent and a
                            // toast is shown.
                            if (text != null && !text.trim().equals("")) {
                                createMiniGroup(finalUsers, text);
                            } else {
                                Toast.makeText(MembersActivity.this,
                                        R.string.minigroup_name_cannot_be_emtpy,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).create();

            fieldNameDialog.show();
        }
    }

    /**
     * Sends the new minigroup to the server as a POST. On success it is stored in the database on
     * the worker thread and added to the current adapter on the UI thread.
     */
    private void createMiniGroup(final List<User> users, String name) {

        // Builds a comma-separated id list with no trailing comma: ids 4, 9 and 12 give "4,9,12".
        // An empty list gives an empty string.
        StringBuilder userIds = new StringBuilder();
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            userIds.append(user.getId());
            if (i != users.size() - 1) {
                userIds.append(",");
            }
        }

        // Form fields expected by the add-minigroup endpoint: the owning group, the chosen name
        // and the member ids.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("groupID", mGroup.getId() + ""));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("memberIDs", userIds.toString()));

        String urlString = Consts.BASE_URL + Consts.ADD_MINIGROUP_SUFFIX;

        new HttpRequestAsyncTask<MiniGroupModel>(urlString, RequestType.POST, MiniGroupModel.class) {

            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialog.show();
            };

            protected ApiResponse<MiniGroupModel> doInBackground(
                    List<NameValuePair>[] params) {
                ApiResponse<MiniGroupModel> result = super.doInBackground(params);

                if (result.isSuccessful()) {
                    DatabaseHelper dbHelper = null;
                    try {
                        dbHelper = createDatabaseHelper();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        return result;
                    }

                    dbHelper.addMinigroup(result.getResponse().getMiniGroup(), mGroup.getId());
                }
                return result;
            };

            protected void onPostExecute(ApiResponse<MiniGroupModel> result) {
                super.onPostExecute(result);

                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }

                if (result.isSuccessful()) {
                    MembersAdapter adapter = (MembersAdapter) mListView.getAdapter();

                    // addMiniGroup appends to the end of the section. The alphabetical order from
                    // the adapter constructor is only applied again when updateListView builds a
                    // new adapter.
                    adapter.addMiniGroup(result.getResponse().getMiniGroup());
                } else {
                    Toast.makeText(MembersActivity.this, result.getHttpError(), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }.execute(params);

    }

    /**
     * Opens the pending members screen only for users found in the group's admin list, using the
     * same check as updateListView. Unlike the selection actions, this ignores isLoading.
     */
    @SuppressWarnings("unchecked")
    public void pendingMembersClicked(View v) {
        boolean isAdmin = false;
        if (mGroup.getAdminUsers() != null && mGroup.getAdminUsers().length > 0) {
            for (User user : mGroup.getAdminUsers()) {
                if (user != null && user.getId() == Settings.getInstance().getUser().getId()) {
                    isAdmin = true;
                }
            }
        }
        if (isAdmin) {
            Intent intent = new Intent(MembersActivity.this, PendingMembersActivity.class);
            intent.putExtra(GROUP_KEY, mGroup);
            intent.putExtra(SEARCH_WRAPPER_KEY, mSearchWrapper);
            startActivity(intent);
        } else {
            Toast.makeText(this, "You need admin rights to perform this action", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        MembersAdapter adapter = (MembersAdapter) adapterView.getAdapter();
        Object item = adapter.getItem(position);

        if (item instanceof User) {
            Intent intent = new Intent(MembersActivity.this, MemberFragmentActivity.class);

            // Here admin status comes from the admin flag on the signed-in user's own entry in
            // mMembers, not from the group's admin list used by updateListView.
            boolean isAdmin = false;
            for (User user : mMembers) {
                if (user.getId() == Settings.getInstance().getUser().getId() && user.isAdmin()) {
                    isAdmin = true;
                    break;
                }
            }
            intent.putExtra(USER_ADMIN_KEY, isAdmin);

            intent.putExtra(USER_KEY, (User) item);
            intent.putExtra(GROUP_KEY, mGroup);

            // Passes the adapter's filtered, sorted user list, so the detail screen sees the same
            // members in the same order as this list.
            intent.putExtra(USERS_KEY, adapter.getUsers());
            intent.putExtra(SEARCH_WRAPPER_KEY, mSearchWrapper);

            startActivity(intent);
        }

        else if (item instanceof MiniGroup) {
            MiniGroup minigroup = (MiniGroup) item;

            // Resolves the minigroup's member ids against the loaded members; ids with no loaded
            // member are left out of the list passed on.
            ArrayList<User> users = new ArrayList<User>();

            for (long userId : minigroup.getUsers()) {
                for (User user : mMembers) {
                    if (user.getId() == userId) {
                        users.add(user);
                        break;
                    }
                }
            }
            Intent intent = new Intent(MembersActivity.this, MiniGroupInfoActivity.class);
            intent.putExtra(MINIGROUP_KEY, minigroup);
            intent.putExtra(SEARCH_WRAPPER_KEY, mSearchWrapper);
            intent.putExtra(MINIGROUP_USERS_KEY, users);

            startActivityForResult(intent, REQUEST_CODE_MINIGROUP);
        }
    }

    /**
     * Handles only a RESULT_OK from the minigroup info screen that carries a deleted minigroup.
     * That minigroup is removed from the visible list by id, and the database is not touched here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_MINIGROUP && data != null) {
                MiniGroup deletedMiniGroup = (MiniGroup) data
                        .getSerializableExtra(MINIGROUP_DELETED_KEY);

                if (deletedMiniGroup != null) {
                    MembersAdapter adapter = (MembersAdapter) mListView.getAdapter();
                    adapter.removeMiniGroup(deletedMiniGroup.getId());
                }
            }
        }
    }

    /**
     * Rebuilds mAccounts from scratch on every change, pairing each account name with the
     * authenticator description that matches its type.
     */
    @Override
    public void onAccountsUpdated(Account[] accounts) {
        if (mAccounts == null) {
            mAccounts = new ArrayList<AccountData>();
        }
        mAccounts.clear();

        AuthenticatorDescription[] accountTypes = AccountManager.get(this).getAuthenticatorTypes();

        for (int i = 0; i < accounts.length; i++) {
            String systemAccountType = accounts[i].type;
            AuthenticatorDescription ad = ContactUtils.getAuthenticatorDescription(
                    systemAccountType,
                    accountTypes);
            AccountData data = new AccountData(accounts[i].name, ad, this);
            mAccounts.add(data);
        }
    }

    /**
     * Unregisters both listeners taken in onCreate and onResume, so the account manager and the
     * notification manager no longer call a destroyed activity.
     */
    protected void onDestroy() {
        AccountManager.get(this).removeOnAccountsUpdatedListener(this);

        QGroupsNotificationManager.getInstance().removeNotificationListener(this);

        super.onDestroy();
    }

    /**
     * Only notifications for this group are queued. One is handled at once when no load is
     * running; otherwise the queue waits for fetchMembers or initializeMembersData to drain it.
     */
    @Override
    public void onNotificationReceived(QGroupNotificationObject notification) {

        if (notification != null && notification.getGroupId() == mGroup.getId()) {
            addDelayedNotification(notification);
            if (!isLoading) {
                Log.d("MembersActivity", "NOT loading, handle delayed Notifications");
                handleDelayedNotifications();
            }
        }
    }

    /**
     * Guards the queue on its own: null or other-group notifications are dropped. A notification
     * equal to one already queued, or with the same raw message, is also dropped, so repeated
     * deliveries are handled once.
     */
    private void addDelayedNotification(QGroupNotificationObject notification) {
        Log.d("MembersActivity", "addDelayedNotification");
        if (notification == null || notification.getGroupId() != mGroup.getId()) {
            Log.d("MembersActivity", "addDelayedNotification notif is null or NOT the right grup");
            return;
        }

        if (mNotificationList.size() > 0) {
            for (QGroupNotificationObject o : mNotificationList) {
                if (o.equals(notification) || o.getRawMessage().equals(notification.getRawMessage())) {
                    return;
                }
            }
        }

        mNotificationList.add(notification);
    }

    /**
     * Flattens two sections into one list: a minigroup header, the minigroups, a members header,
     * then the members. Checked state is read and written on the model objects, and
     * isSelectAllChecked together with abortSelectAll keeps the members' select-all box in step
     * with the individual checkboxes.
     */
    static class MembersAdapter extends BaseAdapter {

        /**
         * Values must stay within 0 to getViewTypeCount() - 1, as ListView requires for view
         * recycling.
         */
        private static final int TYPE_MINIGROUP = 1;
        private static final int TYPE_USER = 2;
        private static final int TYPE_HEADER = 0;

        private LayoutInflater mInflater;

        private CheckboxCheckedListener mCheckedListener;

        private ArrayList<MiniGroup> mMiniGroups = new ArrayList<MiniGroup>();
        ArrayList<User> mUsers;

        private int mMembersHeaderTitleResource;
        private int mMiniGroupHeaderTitleResource;

        private Context mContext;

        /**
         * Set when the adapter changes the select-all box itself, so the next select-all callback
         * does not treat that change as a user tap and change every user.
         */
        boolean abortSelectAll = false;
        boolean isSelectAllChecked = false;

        /**
         * Copies the minigroups and sorts them case-insensitively by name. Then it copies the
         * users: one is left out only when the viewer is an admin, pending users are excluded and
         * that user is not approved. A non-admin viewer therefore sees every user. Null arrays
         * give empty sections.
         */
        public MembersAdapter(final MiniGroup[] miniGroups, User[] users, Context context,
                boolean includePendingUsers, int miniGroupHeaderTitleResource,
                int membersHeaderTitleResource, boolean isAdmin) {
            super();

            if (miniGroups != null && miniGroups.length != 0) {
                for (int i = 0; i < miniGroups.length; i++) {
                    mMiniGroups.add(miniGroups[i]);
                }
            }

            Collections.sort(mMiniGroups, new Comparator<MiniGroup>() {
                @Override
                public int compare(MiniGroup object1, MiniGroup object2) {
                    return object1.getName().compareToIgnoreCase(object2.getName());
                }
            });

            mMiniGroupHeaderTitleResource = miniGroupHeaderTitleResource;
            mMembersHeaderTitleResource = membersHeaderTitleResource;

            mCheckedListener = new CheckboxCheckedListener();

            mContext = context;
            mInflater = LayoutInflater.from(context);

            mUsers = new ArrayList<User>();

            if (users != null) {
                for (int i = 0; i < users.length; i++) {
                    if (!(isAdmin && !includePendingUsers
                            && !users[i].isApproved())) {
                        mUsers.add(users[i]);
                    }
                }

                Collections.sort(mUsers, new Comparator<User>() {
                    @Override
                    public int compare(User object1, User object2) {
                        // Compare nicknames first (if exist)
                        String comp1;

                        if (object1.getNickname() != null && !object1.getNickname().equals("")) {
                            comp1 = object1.getNickname();
                        } else {
                            comp1 = object1.getFirstName();
                        }
                        // Each side uses its nickname when it is non-null and non-empty, otherwise
                        // its first name, compared ignoring case; nickname "bob" sorts after first
                        // name "Alice".
                        return comp1
                                .compareToIgnoreCase(
                                        object2.getNickname() != null
                                                && !object2.getNickname().equals("")
                                                ? object2.getNickname()
                                                : object2.getFirstName());
                    }
                });
            }
        }

        /**
         * Returns the adapter's own list, not a copy, so callers see later changes.
         */
        public ArrayList<User> getUsers() {
            return mUsers;
        }

        public void addMiniGroup(MiniGroup group) {
            mMiniGroups.add(group);
            notifyDataSetChanged();
        }

        /**
         * Removes at most the first minigroup with that id; an unknown id leaves the list as it
         * was but still refreshes.
         */
        public void removeMiniGroup(long minigroupId) {
            for (MiniGroup minigroup : mMiniGroups) {
                if (minigroup.getId() == minigroupId) {
                    mMiniGroups.remove(minigroup);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Two extra rows for the minigroup and member headers
            return mMiniGroups.size() + mUsers.size() + 2;
        }

        @Override
        public Object getItem(int position) {

            Object o = null;

            if (position != 0 && position != mMiniGroups.size() + 1) {
                if (position < mMiniGroups.size() + 1) {
                    o = mMiniGroups.get(position - 1);
                } else if (position > mMiniGroups.size() + 1) {
                    o = mUsers.get(position - mMiniGroups.size() - 2);
                }
            }
            return o;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // The type is derived from getItem, so a null item means a header row.
            return getItem(position) == null ? TYPE_HEADER : getItem(position) instanceof MiniGroup ? TYPE_MINIGROUP
                    : TYPE_USER;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Position 0 is the minigroup header and refers to the minigroup section; any other
         * position is taken to be the members header.
         */
        private boolean isSectionEmpty(int position) {
            if (position == 0) {
                return mMiniGroups == null || mMiniGroups.isEmpty();
            }
            return mUsers == null || mUsers.isEmpty();
        }

        /**
         * The last row of each section gets the bottom rounded background, and the other rows get
         * the middle one. With m = 2 minigroups and 3 users, minigroup position 2 equals m, and
         * user position 6 gives 6 - 2 - 1 = 3, which equals the user count. Headers are rejected
         * with a RuntimeException.
         */
        private int getRowBackground(int type, int position) {
            if (type == TYPE_MINIGROUP) {
                return position == mMiniGroups.size() ? R.drawable.rounded_bkg_container_bottom_selector
                        : R.drawable.rounded_bkg_container_middle_selector;
            } else if (type == TYPE_USER) {
                return position - mMiniGroups.size() - 1 == mUsers.size() ? R.drawable.rounded_bkg_container_bottom_selector
                        : R.drawable.rounded_bkg_container_middle_selector;
            } else {
                throw new RuntimeException("getRowBackground invalid Type");
            }
        }

        /**
         * Disabling header rows keeps them from being clicked or highlighted.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != TYPE_HEADER;
        }

        /**
         * Collects the minigroups whose model object is marked checked, in list order, into a new
         * list; the caller may change the returned list.
         */
        public List<MiniGroup> getCheckedMinigroups() {
            List<MiniGroup> minigroups = new ArrayList<MiniGroup>();

            for (MiniGroup miniGroup : mMiniGroups) {
                if (miniGroup.isChecked()) {
                    minigroups.add(miniGroup);
                }
            }
            return minigroups;
        }

        /**
         * Returns a fresh list, which getSelectedUsers then extends in place without touching
         * mUsers.
         */
        public List<User> getCheckedUsers() {
            List<User> users = new ArrayList<User>();

            for (User user : mUsers) {
                if (user.isChecked()) {
                    users.add(user);
                }
            }

            return users;
        }

        /**
         * Builds or reuses one of three row kinds. Holders stored in the view tag avoid repeated
         * findViewById calls on recycled rows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            if (type == TYPE_HEADER) {
                HeaderHolder header;
                if (convertView == null) {
                    // inflate the layout
                    convertView = mInflater.inflate(R.layout.layout_listview_members_header_item,
                            parent, false);
                    header = new HeaderHolder();
                    header.title = (TextView) convertView.findViewById(R.id.memberHeaderTitle);
                    header.nestedView = (LinearLayout) convertView.findViewById(R.id.nestedLayout);

                    header.selectAllContainer = (TextView) convertView
                            .findViewById(R.id.headerSelectAll);
                    header.selectAllCheckbox = (CheckBox) convertView
                            .findViewById(R.id.headerCheckbox);
                    header.selectAllCheckbox
                            .setOnCheckedChangeListener(selectAllCheckedChangedListener);

                    convertView.setTag(header);
                } else {
                    // reuse existing view
                    header = (HeaderHolder) convertView.getTag();
                }

                // A header over an empty section uses a fully rounded background, because no rows
                // follow to form the rounded bottom.
                if (isSectionEmpty(position)) {
                    header.nestedView
                            .setBackgroundResource(R.drawable.rounded_white_bkg_container);
                } else {
                    header.nestedView
                            .setBackgroundResource(R.drawable.rounded_white_bkg_container_top);
                }

                // Only the members header has a select-all box; the minigroup header hides it with
                // GONE.
                if (position != 0) {
                    header.selectAllContainer.setVisibility(View.VISIBLE);
                    header.selectAllCheckbox.setVisibility(View.VISIBLE);

                    // Set after the listener is attached, so this call may fire
                    // selectAllCheckedChangedListener. abortSelectAll guards against that echo and
                    // is lowered here, whether or not the state changed.
                    header.selectAllCheckbox.setChecked(isSelectAllChecked);
                    abortSelectAll = false;
                } else {
                    header.selectAllContainer.setVisibility(View.GONE);
                    header.selectAllCheckbox.setVisibility(View.GONE);
                }

                header.title.setText(position == 0 ? mMiniGroupHeaderTitleResource
                        : mMembersHeaderTitleResource);

                // Only the members header gets top padding, which separates it from the minigroup
                // section above.
                convertView.setPadding(
                        0,
                        position == 0 ? 0 : mContext.getResources().getDimensionPixelOffset(
                                R.dimen.activity_vertical_margin),
                        0,
                        0);
            }

            else if (type == TYPE_MINIGROUP) {
                MinigroupHolder holder;
                if (convertView == null) {
                    // inflate the layout
                    convertView = mInflater.inflate(R.layout.layout_listview_minigroup_item,
                            parent, false);
                    holder = new MinigroupHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.minigroupTitle);
                    holder.checkbox = (CheckBox) convertView.findViewById(R.id.minigroupCheckbox);
                    holder.checkbox.setOnCheckedChangeListener(mCheckedListener);
                    convertView.setTag(holder);
                } else {
                    // reuse existing view
                    holder = (MinigroupHolder) convertView.getTag();
                }

                convertView.setBackgroundResource(getRowBackground(type, position));
                MiniGroup miniGroup = (MiniGroup) getItem(position);
                holder.title.setText(miniGroup.getName());
                // The checkbox tag carries the minigroup so the shared listener knows which model
                // to update. It is set before setChecked, so a recycled box updates this row's
                // minigroup.
                holder.checkbox.setTag(miniGroup);
                holder.checkbox.setChecked(miniGroup.isChecked());
            } else {
                UserHolder holder;
                if (convertView == null) {
                    // inflate the layout
                    convertView = mInflater.inflate(R.layout.layout_listview_members_user_item,
                            parent, false);
                    holder = new UserHolder();
                    // user
                    holder.memberName = (TextView) convertView.findViewById(R.id.memberName);
                    // Checkbox
                    holder.checkbox = (CheckBox) convertView.findViewById(R.id.memberCheckbox);
                    holder.checkbox.setOnCheckedChangeListener(mCheckedListener);
                    convertView.setTag(holder);
                } else {
                    // reuse existing view
                    holder = (UserHolder) convertView.getTag();
                }

                convertView.setBackgroundResource(getRowBackground(type, position));
                User user = (User) getItem(position);
                // Shows the key icon only for admin users; GONE also removes its space.
                convertView.findViewById(R.id.memberKey).setVisibility(
                        user.isAdmin() ? View.VISIBLE : View.GONE);

                // Loads the photo asynchronously into the row, caching it in memory and on disk,
                // and shows the camera drawable when the photo URI is empty.
                ImageLoader
                        .getInstance()
                        .displayImage(
                                user.getPhoto(),
                                (ImageView) convertView
                                        .findViewById(R.id.memeberPhoto),
                                new DisplayImageOptions.Builder().cacheInMemory(true)
                                        .showImageForEmptyUri(R.drawable.ic_camera)
                                        .cacheOnDisc(true).build());

                // The tag is set before setChecked, so on a recycled row the listener updates this
                // row's user, not the previously bound one.
                holder.checkbox.setTag(user);
                holder.checkbox.setChecked(user.isChecked());
                holder.memberName.setText(user.getFirstName() + " " + user.getLastName());
            }

            return convertView;
        }

        private static class MinigroupHolder {
            protected TextView title;
            protected CheckBox checkbox;
        }

        private static class UserHolder {
            protected TextView memberName;
            protected CheckBox checkbox;
        }

        private static class HeaderHolder {
            protected TextView title;
            public LinearLayout nestedView;
            protected CheckBox selectAllCheckbox;
            protected TextView selectAllContainer;
        }

        /**
         * Shared by every minigroup and user checkbox. It writes the new state onto the model
         * found in the tag. For users it also works out whether every user is now checked, and
         * flips the select-all box when that answer changes.
         */
        private class CheckboxCheckedListener implements OnCheckedChangeListener {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (buttonView.getTag() instanceof MiniGroup) {
                    ((MiniGroup) buttonView.getTag()).setChecked(isChecked);
                } else if (buttonView.getTag() instanceof User) {
                    boolean allChecked = true;

                    ((User) buttonView.getTag()).setChecked(isChecked);

                    for (User user : mUsers) {
                        // With any single user unchecked, allChecked ends false; checking the last
                        // unchecked user makes it true.
                        allChecked &= user.isChecked();
                    }
                    Log.d("all checked", allChecked + "");

                    // The adapter sets abortSelectAll before asking the header to redraw, so the
                    // select-all change caused by this redraw is not echoed back to every user.
                    // Nothing is redrawn when the state already matches.
                    if (allChecked && !isSelectAllChecked) {
                        isSelectAllChecked = true;
                        abortSelectAll = true;
                        notifyDataSetChanged();
                    } else if (!allChecked && isSelectAllChecked) {
                        isSelectAllChecked = false;
                        abortSelectAll = true;
                        notifyDataSetChanged();
                    }

                }

            }
        };

        /**
         * Handles the members header checkbox. A real tap sets every user to the new state and
         * redraws; an echo of the adapter's own change only clears the flag.
         */
        private OnCheckedChangeListener selectAllCheckedChangedListener =
                new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The stored state follows the box in both cases, so the next header
                        // rebind shows the same value.
                        isSelectAllChecked = isChecked;

                        // The flag is consumed here exactly once. Rebinding the header lowers it
                        // too, so it cannot outlive the echo and swallow a real tap.
                        if (!abortSelectAll) {
                            for (User user : mUsers) {
                                user.setChecked(isChecked);
                            }
                            notifyDataSetChanged();
                        } else {
                            abortSelectAll = false;
                        }
                    }
                };
    }
}
