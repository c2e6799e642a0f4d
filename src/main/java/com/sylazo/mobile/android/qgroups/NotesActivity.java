/*
 * Shows a group's notes in a sortable, pull-to-refresh list and opens the tapped note in a detail
 * screen. On every resume, notes come from the per-user database if they were fetched before, and
 * otherwise from the server. A server fetch writes the notes to the database on the background
 * thread and then displays them. Push notifications for this group are queued without duplicates,
 * and each one triggers a refresh in turn: isLoading holds new ones back while a request runs, and
 * the end of each request takes the next one from the queue. Sorting replaces mNotes, which is
 * then handed to the adapter.
 */
package com.sylazo.mobile.android.qgroups;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.NewsModel;
import com.sylazo.mobile.android.qgroups.models.Note;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.OnNotificationReceivedListener;
import com.sylazo.mobile.android.qgroups.utils.QGroupNotificationObject;
import com.sylazo.mobile.android.qgroups.utils.QGroupsNotificationManager;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class NotesActivity extends GroupSearchableActivityBase implements OnNotificationReceivedListener {
    /**
     * Notes currently shown, in the current sort order. It is null until the first load, and both
     * the adapter and the item click read this array.
     */
    protected Note[] mNotes;
    private Button mDateSortBTN, mTitleSortBTN;
    /**
     * Consts.SORT_DATE sorts by date, Consts.SORT_TITLE by title. The value is passed to
     * Utils.sortNotesBy and also decides which sort button appears selected.
     */
    private int currentSort = Consts.SORT_DATE;
    private ListView mNotesLV;
    private NotesAdapter mNotesLVAdapter;
    private PullToRefreshLayout mPullToRefreshLayout;
    private Group mGroup;
    /**
     * Built in onCreate for reads on the UI thread; the background write in refreshNotes makes its
     * own helper.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Pending notifications for this group, oldest first. Each one only triggers a refresh, and
     * its content is not otherwise read.
     */
    private ArrayList<QGroupNotificationObject> mNotificationList = new ArrayList<QGroupNotificationObject>();

    private DatabaseHelper createDatabaseHelper() {
        String dbName = Settings.getInstance().getUser().getFirstName() + Settings.getInstance().getUser().getId() + ".db";

        Log.i(this.getLocalClassName(), "onCreate Initializing databasehelper for: " + dbName);
        return new DatabaseHelper(getApplicationContext(), dbName);
    }

    /**
     * Takes one queued notification, not all of them, and starts a refresh. The next one is taken
     * when that refresh finishes, so queued notifications start refreshes one after another.
     */
    private void handleDelayedNotifications() {
        if (mNotificationList != null && mNotificationList.size() > 0) {
            QGroupNotificationObject notification = mNotificationList.get(0);
            mNotificationList.remove(0);
            this.handleNotification(notification);
        }
    }

    /**
     * The notification's content is not used; any matching notification simply reloads the whole
     * note list.
     */
    private void handleNotification(QGroupNotificationObject notification) {
        mPullToRefreshLayout.setRefreshing(true);
        this.refreshNotes(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = createDatabaseHelper();
        // Starts each new instance with an empty queue and no load marked as running.
        mNotificationList.clear();
        isLoading = false;
        setContentView(R.layout.activity_notes);
        mGroup = (Group) getIntent().getSerializableExtra("group_key");
        String nickname = null;
        if (mGroup.getSettings() != null) {
            nickname = mGroup.getSettings().getNickname();
        }
        // A missing or blank nickname falls back to the group name; for example, a nickname of "
        // " shows the group name as the title.
        if (nickname == null || nickname.trim().equals("")) {
            nickname = mGroup.getName();
        }
        setTitle(nickname);
        mDateSortBTN = (Button) findViewById(R.id.dateFilterBTN);
        mTitleSortBTN = (Button) findViewById(R.id.titleFilterBTN);


        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(this)
                .theseChildrenArePullable(R.id.notesLV)
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        // Passes true because the pull gesture already shows the refresh
                        // indicator.
                        refreshNotes(true);
                    }
                }).setup(mPullToRefreshLayout);

        mNotesLV = (ListView) findViewById(R.id.notesLV);

        mNotesLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NotesActivity.this, ViewNoteEventFragmentActivity.class);

                // The group here comes from mSearchWrapper, while the rest of the class uses
                // mGroup from the intent.
                intent.putExtra("group_key", mSearchWrapper.getGroup());

                // Copies the array into an ArrayList so the whole list, in its displayed sort
                // order, travels as a single extra.
                ArrayList<Note> notes = new ArrayList<Note>();
                if (mNotes != null) {
                    for (int i = 0; i < mNotes.length; i++) {
                        notes.add(mNotes[i]);
                    }
                }
                intent.putExtra("news_list_key", notes);
                // id is the note id from NotesAdapter.getItemId, narrowed to int, so the detail
                // screen can find the tapped note within the list.
                intent.putExtra(ViewNoteEventFragmentActivity.SELECTED_NEWS_ID, (int) id);
                intent.putExtra("news_type", Consts.NEWS_TYPE.Note.toString());
                intent.putExtra(SEARCH_WRAPPER_KEY, mSearchWrapper);
                startActivity(intent);
            }
        });
        mNotesLVAdapter = new NotesAdapter(getLayoutInflater());
        mNotesLV.setAdapter(mNotesLVAdapter);
    }

    /**
     * Reads from the database only when notes for this group were fetched before; otherwise it
     * loads from the server, whose response is also written to the database.
     */
    private void initializeNotes() {
        if (databaseHelper.areNotesFetched(mGroup.getId())) {
            mNotes = databaseHelper.getNotesForGroup(mGroup.getId());
            sortNotes();
            mNotesLVAdapter.refresh(mNotes);
        } else {
            this.refreshNotes(false);
        }
    }


    /**
     * Reloads on every resume, so notes saved in EditNoteActivity show up on return. The listener
     * is registered here and removed in onDestroy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initializeNotes();
        QGroupsNotificationManager.getInstance().addNotificationListener(this);
    }

    /**
     * Does nothing when date sort is already active, which avoids a needless re-sort and redraw.
     */
    public void sortByDate(View v) {
        if (currentSort != Consts.SORT_DATE) {
            currentSort = Consts.SORT_DATE;
            sortNotes();
            mNotesLVAdapter.refresh(mNotes);
        }
    }

    public void sortByTitle(View v) {
        if (currentSort != Consts.SORT_TITLE) {
            currentSort = Consts.SORT_TITLE;
            sortNotes();
            mNotesLVAdapter.refresh(mNotes);
        }
    }

    /**
     * Set from the start of refreshNotes until its onPostExecute runs; while it is set,
     * onNotificationReceived only queues.
     */
    private boolean isLoading;

    /**
     * userTriggered is true for a pull gesture, where the layout already shows progress; for other
     * callers this method turns the indicator on itself.
     */
    protected void refreshNotes(boolean userTriggered) {
        isLoading = true;
        if (!userTriggered) {
            mPullToRefreshLayout.setRefreshing(true);
        }
        HttpRequestAsyncTask<NewsModel> task = new HttpRequestAsyncTask<NewsModel>(String.format(Consts.BASE_URL + Consts.GET_GROUP_NOTES_SUFFIX, mGroup.getId()), HttpRequestAsyncTask.RequestType.GET, NewsModel.class) {
            @Override
            protected ApiResponse<NewsModel> doInBackground(List<NameValuePair>... params) {
                // Runs off the UI thread, so the notes are written to the database here before
                // onPostExecute displays them.
                final ApiResponse<NewsModel> response = super.doInBackground(params);
                if (response.isSuccessful()) {
                    DatabaseHelper dbHelper = null;
                    // If building the helper throws a NullPointerException, the response is
                    // returned without being cached but is still displayed.
                    try {
                        dbHelper = createDatabaseHelper();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        return response;
                    }
                    dbHelper.setNotes(response.getResponse().getNotes(), mGroup.getId());
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<NewsModel> result) {
                // The refresh indicator is stopped on both success and failure.
                mPullToRefreshLayout.setRefreshComplete();
                if (result.isSuccessful()) {
                    // The server list replaces mNotes and is sorted with the current sort before
                    // display.
                    mNotes = result.getResponse().getNotes();
                    sortNotes();
                    mNotesLVAdapter.refresh(mNotes);
                } else {
                    Log.e("", result.getHttpError());
                    Toast.makeText(NotesActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
                }
                // The flag must be cleared before the next queued notification is taken, so that
                // notification can start its own refresh.
                isLoading = false;
                handleDelayedNotifications();
            }

        };
        task.execute();
    }

    /**
     * Keeps the buttons in step with currentSort: any value other than SORT_DATE highlights the
     * title button. A null mNotes is passed to Utils.sortNotesBy as is.
     */
    private void sortNotes() {
        if (currentSort == Consts.SORT_DATE) {
            mDateSortBTN.setSelected(true);
            mTitleSortBTN.setSelected(false);
        } else {
            mDateSortBTN.setSelected(false);
            mTitleSortBTN.setSelected(true);
        }
        mNotes = Utils.sortNotesBy(mNotes, currentSort);

    }

    /**
     * The new note is not added to the list here; onResume reloads the notes when the user comes
     * back.
     */
    public void addNoteClicked(View v) {
        Intent i = new Intent(NotesActivity.this, EditNoteActivity.class);
        i.putExtra("group_key", mGroup);
        startActivity(i);
    }

    /**
     * Holds its own reference to the notes array, which is never null; refresh swaps the array and
     * redraws the list.
     */
    static class NotesAdapter extends BaseAdapter {

        private Note[] notes = new Note[0];
        private LayoutInflater inflater;

        public NotesAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return notes.length;
        }

        @Override
        public Object getItem(int position) {
            return notes[position];
        }

        @Override
        public long getItemId(int position) {
            // Returns the note id rather than the position; the list passes this value to the
            // click listener as id.
            return notes[position].getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_lv_note, parent, false);
                holder.date = (TextView) convertView.findViewById(R.id.noteDateTV);
                holder.title = (TextView) convertView.findViewById(R.id.noteTitleTV);
                holder.image = (ImageView) convertView.findViewById(R.id.noteImageIV);
                holder.dot = convertView.findViewById(R.id.dot);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.date.setText(Utils.formatDateOnly(notes[position].getCreatedAt()));
            holder.title.setText(notes[position].getName());

            // A status of 0 hides the dot; any other status shows it.
            if (notes[position].getStatus() == 0) {
                holder.dot.setVisibility(View.INVISIBLE);
            } else {
                holder.dot.setVisibility(View.VISIBLE);
            }

            // Only the last row gets the bottom rounded background, so a list with a single note
            // shows that row in the bottom style.
            if (position == notes.length - 1) {
                convertView.setBackgroundResource(R.drawable.rounded_bkg_container_bottom_selector);
            } else {
                convertView.setBackgroundResource(R.drawable.rounded_bkg_container_middle_selector);
            }
            String url = null;
            // The play button is shown only for notes with a video thumbnail
            convertView.findViewById(R.id.videoPlay).setVisibility(View.GONE);

            // A photo wins over a video thumbnail. With neither, url stays null and the
            // placeholder is shown for the empty uri.
            if (notes[position].getPhoto() != null && !notes[position].getPhoto().equals("")) {
                url = notes[position].getPhoto();
                convertView.findViewById(R.id.videoPlay).setVisibility(View.GONE);
            } else if (notes[position].getVideoThumbnail() != null && !notes[position].getVideoThumbnail().equals("")) {
                url = notes[position].getVideoThumbnail();
                convertView.findViewById(R.id.videoPlay).setVisibility(View.VISIBLE);
            }

            ImageLoader.getInstance().displayImage(url, holder.image, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
                    .showImageForEmptyUri(R.drawable.placeholder)
                    .showImageOnFail(R.drawable.placeholder)
                    .showImageOnLoading(R.drawable.placeholder).build());

            return convertView;
        }

        /**
         * Null is stored as an empty array so getCount and getView never see null.
         */
        public void refresh(Note[] notes) {
            this.notes = notes == null ? new Note[0] : notes;
            notifyDataSetChanged();
        }

        class ViewHolder {
            public TextView title;
            public TextView date;
            public ImageView image;
            public View dot;
        }
    }

    @Override
    public void onNotificationReceived(QGroupNotificationObject notification) {
        // Notifications for other groups are ignored. A matching one is queued, then handled at
        // once if no load is running, or otherwise after the current load ends.
        if (notification != null && notification.getGroupId() == mGroup.getId()) {
            this.addDelayedNotification(notification);
            if (!isLoading) {
                handleDelayedNotifications();
            }
        }
    }

    /**
     * A notification equal to a queued one, or with the same raw message, is dropped, so a push
     * repeated during a load is queued only once.
     */
    private void addDelayedNotification(QGroupNotificationObject notification) {
        if (notification != null && notification.getGroupId() == mGroup.getId()) {
            if (mNotificationList.size() > 0) {
                for (QGroupNotificationObject o : mNotificationList) {
                    if (o.equals(notification) || o.getRawMessage().equals(notification.getRawMessage())) {
                        return;
                    }
                }
            }
            mNotificationList.add(notification);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the activity is destroyed so the manager stops calling into it.
        QGroupsNotificationManager.getInstance().removeNotificationListener(this);
        super.onDestroy();
    }
}
