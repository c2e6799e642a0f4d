/*
 * Shows one group note or event with its comment thread, loaded from the server by the id and type
 * passed in the launching intent. onCreate builds three endpoint paths and starts the first load.
 * On the first successful load, or after an edit returns, the fetchComments callback renders the
 * item as a header row of the comment list, then refills the CommentAdapter behind that header
 * with the comments in reverse order. Adding, editing or deleting a comment posts to the server
 * and then calls fetchComments again, so the list is reloaded after each change. mNewsItem stays
 * null until a load succeeds, and editNewsClicked, deleteNewsClicked, shareNewsClicked and
 * syncClicked return early while it is null.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.node.NullNode;
import com.sylazo.mobile.android.qgroups.database.CalendarObject;
import com.sylazo.mobile.android.qgroups.database.CalendarUtils;
import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.database.SyncEventAsyncTask;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Comment;
import com.sylazo.mobile.android.qgroups.models.CommentModel;
import com.sylazo.mobile.android.qgroups.models.Event;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.News;
import com.sylazo.mobile.android.qgroups.models.NewsItemModel;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Activity for a single note or event: a header with the item's media and details, a comment box,
 * and the comment list, plus edit, delete, share and calendar-sync actions.
 */
@Deprecated
public class ViewNewsItemActivity extends GroupSearchableActivityBase {

    /**
     * Passed with startActivityForResult to the edit screens; onActivityResult acts only when this
     * code comes back with RESULT_OK.
     */
    public static final int EDIT_REQUEST_CODE = 1;

    /**
     * Extra key under which the whole News object goes to the edit screens and to the
     * invited-members screen.
     */
    public static final String NEWS_ITEM_KEY = "news_item";

    /**
     * Shown by deleteNewsClicked when the signed-in user is not the item's author.
     */
    public static final String PERMISSION_DENIED_NOTIFICATION =
            "You have no permissions for this action.";

    /**
     * editNewsClicked fills the %s with the author's name when the signed-in user may not edit.
     */
    public static String OWNER_DENY_NOTIFICATION = "%s is owner of this note.";
    /**
     * renderHeader fills the %s with the type string from the intent and stores the result in
     * DELETE_CONFIRMATION.
     */
    public static String DELETE_FORMAT = "Are you sure you want to delete this %s?";
    /**
     * Static, so it is shared by every instance of this screen; getDeleteDialog copies it into the
     * dialog message on each call.
     */
    public static String DELETE_CONFIRMATION = "";

    /**
     * Stays false until renderHeader runs; fetchComments renders the header only while it is
     * false, and onActivityResult clears it so edited data is drawn again.
     */
    private boolean mHeaderRendered = false;

    /**
     * Read from the "news_id" extra, or -1 when that extra is absent.
     */
    private int mNewsItemId;
    private String mNewsItemType;
    /**
     * Endpoint paths relative to Consts.BASE_URL. For an event with id 42 they are "events/42",
     * "events/42/addComment" and "events/42/delete"; for any other type they start with "notes/".
     */
    private String mUrl;
    private String mAddCommentUrl;
    private String mDeleteUrl;
    /**
     * List whose single header row holds the item view; renderHeader gives it a new adapter on
     * each render.
     */
    private ListView mCommentsLV;
    /**
     * Inflated once and then reused on every later render.
     */
    private View mNewsItemHeader;
    private PullToRefreshLayout mPullToRefreshLayout;
    /**
     * Loading dialog shared by all requests. A successful change leaves it open, and the
     * fetchComments callback that follows closes it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Also used while calendars load, so its message is changed on the way.
     */
    private ProgressDialog mSyncDialog;
    private AlertDialog mAlertDialog;
    private AlertDialog mDeleteDialog;
    private AlertDialog mShareDialog;

    /**
     * The loaded note or event; null until the first successful fetch.
     */
    private News mNewsItem;
    private Group mGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_news_item);

        // The group_key extra must be present, because its name is read right away. The news_type
        // extra must not be null, because equals is called on it.
        mNewsItemId = getIntent().getIntExtra("news_id", -1);
        mNewsItemType = getIntent().getStringExtra("news_type");
        mGroup = (Group) getIntent().getSerializableExtra("group_key");
        setTitle(mGroup.getName());

        mSyncDialog = new ProgressDialog(this);
        mSyncDialog.setCancelable(false);
        mSyncDialog.setMessage("Syncing Event...");
        // The calendar-sync button is added only for events.
        if (mNewsItemType.equals(Consts.NEWS_TYPE.Event.toString())) {
            addSyncButton();
        }

        // The type is compared against the Event constant; every other type is treated as a note.
        mUrl = String.format(
                mNewsItemType
                        .equals(Consts.NEWS_TYPE.Event.toString()) ? "events/%d"
                        : "notes/%d", mNewsItemId);
        mAddCommentUrl = String.format(
                mNewsItemType.equals(Consts.NEWS_TYPE.Event.toString()) ? "events/%d/addComment"
                        : "notes/%d/addComment", mNewsItemId);
        mDeleteUrl = String.format(
                mNewsItemType.equals(Consts.NEWS_TYPE.Event.toString()) ? "events/%d/delete"
                        : "notes/%d/delete", mNewsItemId);

        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        // A pull gesture reloads without the blocking dialog; the fetch callback then ends the
        // refresh indicator.
        ActionBarPullToRefresh.from(this).allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        fetchComments();
                    }
                }).setup(mPullToRefreshLayout);

        mCommentsLV = (ListView) findViewById(R.id.commentsLV);
        mCommentsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header row carries no comment.
                if (position >= mCommentsLV.getHeaderViewsCount()) {
                    // getItemAtPosition goes through the header-wrapping adapter, so list position
                    // 1 maps to comment index 0.
                    getCommentDialog((Comment) parent.getItemAtPosition(position));
                }
            }
        });

        // Created before fetchComments(true), which shows it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Loading...");

        // The first load shows the blocking dialog until the response arrives.
        fetchComments(true);
    }

    /**
     * Opens an edit dialog prefilled with the comment text, with Edit, Delete and Cancel buttons.
     * Delete asks again before it posts, and both Edit and Delete reload the list when they
     * succeed.
     */
    private void getCommentDialog(final Comment comment) {

        Log.d("comment", comment.toString());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        View view = getLayoutInflater().inflate(R.layout.edit_comment_dialog, null);
        final EditText commentET = (EditText) view.findViewById(R.id.commentET);
        view.setTag(comment);
        commentET.setText(comment.getText());
        dialogBuilder.setView(view).setTitle("Edit comment")
                .setPositiveButton("Edit", null)
                .setNeutralButton("Delete", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AlertDialog.Builder(ViewNewsItemActivity.this)
                                .setMessage("Are you sure you want to delete this comment?")
                                .setNegativeButton("No", null)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The comment is named only by the commentID parameter;
                                        // the item id goes into the URL.
                                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                                        params.add(new BasicNameValuePair("commentID", String
                                                .valueOf(comment.getId())));
                                        String deleteCommentUrl;
                                        // The URL suffix here is chosen from the loaded item's
                                        // runtime class, not from mNewsItemType.
                                        if (mNewsItem instanceof Event) {
                                            deleteCommentUrl = String.format(Consts.BASE_URL + Consts.DELETE_EVENT_COMMENT_SUFFIX,
                                                            mNewsItem.getId());
                                        } else {
                                            deleteCommentUrl = String.format(Consts.BASE_URL + Consts.DELETE_NOTE_COMMENT_SUFFIX,
                                                            mNewsItem.getId());
                                        }
                                        HttpRequestAsyncTask<NullNode> task = new HttpRequestAsyncTask<NullNode>(
                                                deleteCommentUrl, HttpRequestAsyncTask.RequestType.POST,
                                                NullNode.class) {

                                            @Override
                                            protected void onPreExecute() {
                                                mProgressDialog.show();
                                            }

                                            @Override
                                            protected void onPostExecute(
                                                    ApiResponse<NullNode> result) {
                                                // On success the reload's callback closes the
                                                // progress dialog; on failure it is cancelled here.
                                                if (result.isSuccessful()) {
                                                    fetchComments();
                                                } else {
                                                    if (mProgressDialog != null) {
                                                        mProgressDialog.cancel();
                                                    }
                                                    Log.e("", result.getHttpError());
                                                    Toast.makeText(ViewNewsItemActivity.this,
                                                            result.getHttpError(),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                        };
                                        task.execute(params);
                                    }
                                }).show();
                    }
                })
                .setNegativeButton("Cancel", null);
        // The dialog is created without being shown, so the show listener can reach the positive
        // button. That button exists only once the dialog is on screen.
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInt) {

                // Replacing the button's own click listener skips AlertDialog's automatic dismiss.
                // Empty input therefore shows a toast and keeps the dialog open.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only zero-length text is refused; the text is sent as typed, without
                        // trimming.
                        if (TextUtils.isEmpty(commentET.getText())) {
                            Toast.makeText(ViewNewsItemActivity.this,
                                    "Comment text is required", Toast.LENGTH_SHORT).show();
                        } else {
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("text", commentET.getText()
                                    .toString()));
                            params.add(new BasicNameValuePair("commentID", String
                                    .valueOf(comment.getId())));
                            String editCommentUrl;
                            if (mNewsItem instanceof Event) {
                                editCommentUrl = String.format(Consts.BASE_URL + Consts.EDIT_EVENT_COMMENT_SUFFIX,
                                                mNewsItem.getId());
                            } else {
                                editCommentUrl = String.format(Consts.BASE_URL + Consts.EDIT_NOTE_COMMENT_SUFFIX, mNewsItem.getId());
                            }
                            HttpRequestAsyncTask<CommentModel> task = new HttpRequestAsyncTask<CommentModel>(
                                    editCommentUrl, HttpRequestAsyncTask.RequestType.POST, CommentModel.class) {

                                @Override
                                protected void onPreExecute() {
                                    mProgressDialog.show();
                                }

                                @Override
                                protected void onPostExecute(ApiResponse<CommentModel> result) {

                                    // The edit dialog is closed whether the request succeeded or
                                    // failed.
                                    dialog.dismiss();

                                    if (result.isSuccessful()) {
                                        fetchComments();
                                    } else {
                                        if (mProgressDialog != null) {
                                            mProgressDialog.cancel();
                                        }
                                        Log.e("", result.getHttpError());
                                        Toast.makeText(ViewNewsItemActivity.this,
                                                result.getHttpError(),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }

                            };
                            task.execute(params);
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    public void zoomClicked(View v) {
        if (mNewsItem.getPhoto() != null && !mNewsItem.getPhoto().equals("")) {
            Intent intent = new Intent(this, ViewPhotoActivity.class);
            intent.putExtra("photo_url", mNewsItem.getPhoto());
            startActivity(intent);
        } else if (mNewsItem.getVideo() != null && !mNewsItem.getVideo().equals("")) {
            if (mNewsItem.getVideo().endsWith(".mov")) {
                Toast.makeText(ViewNewsItemActivity.this,
                        getString(R.string.video_from_iphone_message), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse(mNewsItem.getVideo());
                intent.setDataAndType(data, "video/*");
                startActivity(intent);
            }
        }
    }

    private void addSyncButton() {
        // Inserted at index 1 of the bottom bar with width 0 and weight 1, so it shares the bar's
        // width with the other weighted children.
        View syncButton = getLayoutInflater().inflate(R.layout.sync_event_button, null);
        LinearLayout bottomBarContainer = (LinearLayout) findViewById(R.id.bottomBarContainer);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        bottomBarContainer.addView(syncButton, 1, params);
    }

    /**
     * GETs the item at mUrl without touching the progress dialog. The response model carries an
     * event or a note, picked by mNewsItemType. The header is rendered only on the first success,
     * then the comments are pushed into the adapter. Success and failure both end the
     * pull-to-refresh and close the dialog.
     */
    private void fetchComments() {
        HttpRequestAsyncTask<NewsItemModel> task = new HttpRequestAsyncTask<NewsItemModel>(
                Consts.BASE_URL + mUrl, HttpRequestAsyncTask.RequestType.GET,
                NewsItemModel.class) {

            @Override
            protected void onPostExecute(ApiResponse<NewsItemModel> result) {
                if (result.isSuccessful()) {
                    Log.i("", "result: " + result);
                    News newsItem;
                    if (mNewsItemType.equals(Consts.NEWS_TYPE.Event.toString())) {
                        newsItem = result.getResponse().getEvent();
                    } else {
                        newsItem = result.getResponse().getNote();
                    }

                    if (!mHeaderRendered) {
                        renderHeader(newsItem);
                    }
                    if (newsItem != null && newsItem.getComments() != null) {
                        // Arrays.asList is backed by the array, so the reverse happens in place
                        // and toArray copies the new order. For example, comments a, b, c are
                        // shown as c, b, a.
                        List<Comment> comments = Arrays.asList(newsItem.getComments());
                        Collections.reverse(comments);
                        ((CommentAdapter) ((HeaderViewListAdapter) mCommentsLV.getAdapter())
                                .getWrappedAdapter()).refresh(comments
                                .toArray(new Comment[comments.size()]));
                    }
                } else {
                    Log.e("", result.getHttpError());
                    Toast.makeText(ViewNewsItemActivity.this, result.getHttpError(),
                            Toast.LENGTH_SHORT).show();
                }

                // Reached on success and failure alike, so neither the refresh indicator nor the
                // dialog is left running.
                if (mPullToRefreshLayout != null) {
                    mPullToRefreshLayout.setRefreshComplete();
                }
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
            }

        };
        task.execute();
    }

    /**
     * With a null or empty calendar list, only a toast is shown. Otherwise each calendar name
     * fills a single-choice list, and tapping a row syncs into the calendar at that same index,
     * since the adapter was filled in list order.
     */
    private void calendarsCallback(final ArrayList<CalendarObject> calendars) {
        if (calendars == null || calendars.isEmpty()) {
            Toast.makeText(this,
                    "You don't have a calendar. Please create a calendar befor syncing",
                    Toast.LENGTH_SHORT)
                    .show();
        } else {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setTitle("Select Calendar");

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.select_dialog_singlechoice);

            for (CalendarObject calendar : calendars) {
                arrayAdapter.add(calendar.getName());
            }

            builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                        int which) {
                    dialog.dismiss();
                }
            });

            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                        int which) {
                    performSync(calendars.get(which));
                }
            });
            builderSingle.show();
        }
    }

    /**
     * Copies the loaded item into the chosen calendar in the background, with the sync dialog
     * shown meanwhile. The cast assumes an Event, since the sync button is added only for that
     * type.
     */
    private void performSync(CalendarObject calendar) {
        new SyncEventAsyncTask(getContentResolver(), getBaseContext(), calendar) {

            @Override
            protected void onPreExecute() {
                mSyncDialog.show();
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mSyncDialog != null) {
                    mSyncDialog.dismiss();
                }
                Toast.makeText(ViewNewsItemActivity.this, "Sync completed", Toast.LENGTH_SHORT)
                        .show();
            }
        }.execute((Event) mNewsItem);
    }

    /**
     * Reads the device calendars off the main thread and passes them to calendarsCallback. The
     * dialog message is switched to "Syncing..." before dismissing, so performSync later shows it
     * with that text.
     */
    public void syncClicked(View v) {
        if (mNewsItem == null) {
            return;
        }
        new AsyncTask<Void, Void, ArrayList<CalendarObject>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mSyncDialog.setMessage("Loading Calendars...");
                mSyncDialog.show();
            }

            @Override
            protected void onPostExecute(ArrayList<CalendarObject> result) {
                super.onPostExecute(result);
                if (mSyncDialog != null) {
                    mSyncDialog.setMessage("Syncing...");
                    mSyncDialog.dismiss();
                }
                calendarsCallback(result);
            }

            @Override
            protected ArrayList<CalendarObject> doInBackground(Void... params) {
                return CalendarUtils.getInstance(getContentResolver(), getBaseContext())
                        .getCalendars();
            }

        }.execute();
    }

    public void syncNewsClicked(View v) {

    }

    /**
     * Stores the item and fills the header with the item's media, name, description, and event or
     * note details. It also wires the new-comment box, attaches the header once and installs an
     * empty adapter. The caller fills the comments right after this returns.
     */
    private void renderHeader(News newsItem) {
        mNewsItem = newsItem;
        // The inflation and the delete message are set only the first time through. On later
        // renders the same header view is filled again with the new item's data.
        if (mNewsItemHeader == null) {
            DELETE_CONFIRMATION = String.format(DELETE_FORMAT, mNewsItemType);
            mNewsItemHeader = getLayoutInflater().inflate(R.layout.news_item_header, null, false);
        }
        TextView name = (TextView) mNewsItemHeader.findViewById(R.id.nameTV);
        TextView description = (TextView) mNewsItemHeader
                .findViewById(R.id.newsItemDescriptionTV);

        String url = null;
        // A photo is preferred over a video thumbnail, and the play overlay is shown only for a
        // thumbnail. With neither, the url stays null and the image loader shows the placeholder
        // for an empty URI.
        if (mNewsItem.getPhoto() != null && !mNewsItem.getPhoto().equals("")) {
            url = mNewsItem.getPhoto();
            mNewsItemHeader.findViewById(R.id.videoPlay).setVisibility(View.GONE);
        } else if (mNewsItem.getVideoThumbnail() != null
                && !mNewsItem.getVideoThumbnail().equals("")) {

            url = mNewsItem.getVideoThumbnail();
            mNewsItemHeader.findViewById(R.id.videoPlay).setVisibility(View.VISIBLE);
        }
        ImageLoader.getInstance().displayImage(
                url,
                (ImageView) mNewsItemHeader.findViewById(R.id.newsItemImageIV),
                new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showImageForEmptyUri(R.drawable.placeholder)
                .showImageOnFail(R.drawable.placeholder)
                .showImageOnLoading(R.drawable.placeholder)
                .build());

        name.setText(newsItem.getName());
        description.setText(newsItem.getDescription());

        if (mNewsItem instanceof Event) {
            // A non-repeating event ("never") shows its end date; a recurring one shows the date
            // its recurrence ends.
            if (((Event) mNewsItem).getRecurring().equals("never")) {
                ((TextView) mNewsItemHeader.findViewById(R.id.eventToTV)).setText(Utils
                        .formatEventDate(((Event) newsItem).getEndDate()));
            } else {
                ((TextView) mNewsItemHeader.findViewById(R.id.eventToTV)).setText(Utils
                        .formatEventDate(((Event) newsItem).getRecurringEnd()));
            }
            ((TextView) mNewsItemHeader.findViewById(R.id.eventFromTV)).setText(Utils
                    .formatEventDate(((Event) newsItem).getDate()));
            ((TextView) mNewsItemHeader.findViewById(R.id.eventRepeatTV))
                    .setText(((Event) newsItem).getRecurring());
            ((TextView) mNewsItemHeader.findViewById(R.id.eventAuthorTV)).setText("by "
                    + newsItem.getAuthorName());
            mNewsItemHeader.findViewById(R.id.eventInfo).setVisibility(View.VISIBLE);

            TextView eventsInvitedTV = (TextView) mNewsItemHeader.findViewById(R.id.eventInvited);
            eventsInvitedTV.setText(((Event) mNewsItem).getTotalMembers() + " members invited");
            eventsInvitedTV.setVisibility(View.VISIBLE);
        } else {
            ((TextView) mNewsItemHeader.findViewById(R.id.noteAuthorTV))
                    .setText(newsItem.getAuthorName());
            ((TextView) mNewsItemHeader.findViewById(R.id.noteDateTV)).setText(Utils
                    .formatEventDate(newsItem.getCreatedAt()));
            // Notes show the author and the creation date instead of the event block.
            mNewsItemHeader.findViewById(R.id.noteInfo).setVisibility(View.VISIBLE);
        }

        EditText comment = (EditText) mNewsItemHeader.findViewById(R.id.commentET);
        comment.setHorizontallyScrolling(false);
        comment.setLines(4);

        // Pressing the keyboard's Done key posts the trimmed text to the add-comment endpoint.
        // Text that is empty after trimming is ignored. On success the field is cleared and the
        // list reloads.
        comment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String comment = v.getText().toString().trim();
                    if (!comment.equals("")) {
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("text", comment));

                        HttpRequestAsyncTask<CommentModel> task = new HttpRequestAsyncTask<CommentModel>(
                                Consts.BASE_URL + mAddCommentUrl,
                                HttpRequestAsyncTask.RequestType.POST,
                                CommentModel.class) {
                            @Override
                            protected void onPreExecute() {
                                mProgressDialog.show();
                            }

                            @Override
                            protected void onPostExecute(ApiResponse<CommentModel> result) {
                                if (result.isSuccessful()) {
                                    v.setText("");
                                    fetchComments();
                                } else {
                                    if (mProgressDialog != null) {
                                        mProgressDialog.cancel();
                                    }
                                    Log.e("", result.getHttpError());
                                    Toast.makeText(ViewNewsItemActivity.this,
                                            result.getHttpError(),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                        };
                        task.execute(params);
                    }
                }
                // Returning false leaves the action unconsumed, so the platform's default handling
                // for it still runs.
                return false;
            }
        });

        // The header is added only once; later renders refill the same view that is already in the
        // list.
        if (mCommentsLV.getHeaderViewsCount() == 0) {
            mCommentsLV.addHeaderView(mNewsItemHeader);
        }

        // Setting a fresh empty adapter after the header is added makes the list wrap it in a
        // HeaderViewListAdapter, which fetchComments depends on.
        mCommentsLV.setAdapter(new CommentAdapter(new Comment[0], getBaseContext()));
        mHeaderRendered = true;
    }

    /**
     * Shows the blocking dialog when asked to, then runs the normal fetch, whose callback closes
     * it again.
     */
    private void fetchComments(boolean withLoader) {
        if (withLoader) {
            mProgressDialog.show();
        }
        fetchComments();
    }

    public void editNewsClicked(View v) {
        // Nothing is loaded while the first load has failed.
        if (mNewsItem == null) {
            return;
        }
        // Only the author may edit. The edit screen is chosen by type, and its result comes back
        // through onActivityResult.
        if (isAllowed()) {
            Intent intent;
            if (mNewsItemType.equals(Consts.NEWS_TYPE.Event.toString())) {
                intent = new Intent(this, EditEventActivity.class);
            } else {
                intent = new Intent(this, EditNoteActivity.class);
            }
            intent.putExtra("group_key", mGroup);
            intent.putExtra(NEWS_ITEM_KEY, mNewsItem);
            startActivityForResult(intent, EDIT_REQUEST_CODE);
        } else {
            getAlertDialog(String.format(OWNER_DENY_NOTIFICATION, mNewsItem.getAuthorName())).show();
        }
    }

    public void eventInvitedClicked(View v) {
        // Opens the invited-members screen only when at least one member was invited; the cast
        // assumes the item is an Event.
        if (((Event) mNewsItem).getTotalMembers() != 0) {
            Intent intent = new Intent(this, MembersInvitedActivity.class);
            intent.putExtra("group_key", mGroup);
            intent.putExtra(NEWS_ITEM_KEY, mNewsItem);
            intent.putExtra("group_key", mGroup);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a saved edit the header is marked stale and the item is fetched again with the
        // dialog, so the header shows the new data.
        if (requestCode == EDIT_REQUEST_CODE && resultCode == RESULT_OK) {
            mHeaderRendered = false;
            fetchComments(true);
        }
    }

    private boolean isAllowed() {
        // Compares the item's author with the signed-in user held by Settings.
        return mNewsItem.isAuthor(Settings.getInstance().getUser());
    }

    /**
     * Authors get the delete confirmation; anyone else gets the permission message.
     */
    public void deleteNewsClicked(View v) {
        if (mNewsItem == null) {
            return;
        }
        if (isAllowed()) {
            getDeleteDialog().show();
        } else {
            getAlertDialog(PERMISSION_DENIED_NOTIFICATION).show();
        }
    }

    public void shareNewsClicked(View v) {
        if (mNewsItem == null) {
            return;
        }
        getShareDialog().show();
    }

    /**
     * Built once and cached. shareViaSMS and shareViaMail hide this same instance, so it must have
     * been created here before either runs.
     */
    private AlertDialog getShareDialog() {
        if (mShareDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            mShareDialog = builder.create();
            mShareDialog.setTitle("Share via");
            mShareDialog.setView(getLayoutInflater().inflate(R.layout.share_dialog, null));
        }
        return mShareDialog;
    }

    /**
     * The dialog is built once, but its message is refreshed from DELETE_CONFIRMATION on every
     * call. Yes runs deleteNews.
     */
    private AlertDialog getDeleteDialog() {
        if (mDeleteDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteNews();
                }
            });
            mDeleteDialog = builder.create();
        }
        mDeleteDialog.setMessage(DELETE_CONFIRMATION);
        return mDeleteDialog;
    }

    private DatabaseHelper createDatabaseHelper() {
        // The database file name joins the user's first name and id, so a user with id 7 gets
        // "<first name>7.db". Each user thus has a separate local database.
        return new DatabaseHelper(getApplicationContext(), Settings.getInstance().getUser().getFirstName() + Settings.getInstance().getUser().getId() + ".db");
    }

    private void deleteNews() {
        // POSTs to the delete endpoint; the response carries no body to parse.
        HttpRequestAsyncTask<Void> task = new HttpRequestAsyncTask<Void>(
                Consts.BASE_URL + mDeleteUrl,
                HttpRequestAsyncTask.RequestType.POST, Void.class, true) {
            @Override
            protected void onPreExecute() {
                mProgressDialog.show();
            }

            @Override
            protected void onPostExecute(ApiResponse<Void> result) {
                if (result.isSuccessful()) {
                    // A successful delete drops the item from the local cache and closes this
                    // screen, because the item no longer exists.
                    if (mNewsItemType.equals(Consts.NEWS_TYPE.Event.toString()))
                        createDatabaseHelper().deleteEvent(mGroup.getId(), mNewsItemId);
                    else
                        createDatabaseHelper().deleteNote(mGroup.getId(), mNewsItemId);
                    mProgressDialog.dismiss();
                    finish();
                } else {
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                    }
                    Log.e("", result.getHttpError());
                    Toast.makeText(ViewNewsItemActivity.this, result.getHttpError(),
                            Toast.LENGTH_SHORT).show();
                }
            }

        };
        task.execute();
    }

    public void shareViaSMS(View v) {
        // Hides the cached share dialog, then opens the messaging app with the item's SMS text
        // prefilled.
        mShareDialog.hide();
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("sms_body", mNewsItem.getSMSBody());
        sendIntent.setType("vnd.android-dir/mms-sms");
        startActivity(sendIntent);
    }

    public void shareViaMail(View v) {
        mShareDialog.hide();
        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to mail apps; when none is installed,
        // startActivity throws, and a toast is shown instead.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_SUBJECT, mNewsItem.getName());
        i.putExtra(Intent.EXTRA_TEXT, mNewsItem.getMailBody());

        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private AlertDialog getAlertDialog(String notification) {
        // The dialog is built once and reused; its message is set on every call.
        if (mAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            mAlertDialog = builder.create();
        }
        mAlertDialog.setMessage(notification);
        return mAlertDialog;
    }

    /**
     * Feeds the comment rows under the header. With zero comments it still reports one row, so the
     * list always has at least one item below the header.
     */
    public static class CommentAdapter extends BaseAdapter {
        private Comment[] mComments;
        private LayoutInflater mInflater;
        private Context mContext;

        public CommentAdapter(Comment[] comments, Context context) {
            mComments = comments;
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        @Override
        public int getCount() {
            // Zero comments give a count of 1, which stands for the single stub row.
            return mComments.length == 0 ? 1 : mComments.length;
        }

        @Override
        public Object getItem(int position) {
            // In the empty case a blank Comment is returned for the stub position, not an array
            // element.
            return mComments.length == 0 ? new Comment() : mComments[position];
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change when the list is refreshed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With no comments a single empty stub row is shown
            if (mComments.length == 0) {
                return new ViewStub(mContext);
            }

            ViewHolder holder;
            // A recycled stub has no holder tag, so a real row is inflated in its place.
            if (convertView == null || convertView instanceof ViewStub) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.layout_lv_comment, parent, false);
                holder.content = (TextView) convertView.findViewById(R.id.contentTV);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Comment comment = mComments[position];
            // The row is built as HTML: the comment text, then the author in gray italics and the
            // formatted creation date in italics.
            holder.content
                    .setText(Html
                            .fromHtml(comment.getText() + " "
                                    + "<i><font color='#6F6F6F'>(" + comment.getAuthorName()
                                    + ")</font></i>"
                                    + " <i>" + Utils.formatDate(comment.getCreatedAt())
                                    + "</i>"));

            return convertView;
        }

        /**
         * Replaces the whole array and redraws; the array is kept as given, not copied.
         */
        public void refresh(Comment[] comments) {
            mComments = comments;
            notifyDataSetChanged();
        }

        /**
         * Caches the row's text view so recycled rows skip findViewById.
         */
        private static class ViewHolder {
            public TextView content;
        }
    }
}
