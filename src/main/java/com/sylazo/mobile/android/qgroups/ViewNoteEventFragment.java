/*
 * Shows one note or event as a header row above its comment list, and handles the actions taken on
 * it: adding, editing and deleting comments, accepting or declining an event, and editing,
 * deleting and sharing the item. The item first comes from the fragment arguments. Fresh copies
 * come through the hosting ViewNoteEventFragmentActivity, which the fragment asks to fetch
 * (fetchNewsInfo), to look up (getNewsInfo), to post new comments and to delete items. Any fresh
 * copy is drawn by refreshViews, which rebuilds the header and a new CommentAdapter. Comment edits
 * and deletions, event status changes and event member lists go straight to the server through
 * HttpRequestAsyncTask, and each successful comment change forces a reload. A static flag decides
 * whether a view creation forces a fetch or reuses the activity's copy.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.node.NullNode;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Comment;
import com.sylazo.mobile.android.qgroups.models.CommentModel;
import com.sylazo.mobile.android.qgroups.models.Event;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.MembersModel;
import com.sylazo.mobile.android.qgroups.models.News;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Must be hosted by ViewNoteEventFragmentActivity, because onCreateView and getFragmentActivity
 * cast getActivity() to that class.
 */
public class ViewNoteEventFragment extends Fragment {
    /**
     * Shown by deleteNewsClicked when the logged-in user is not the item's author.
     */
    public static final String PERMISSION_DENIED_NOTIFICATION = "You have no permissions for this action.";
    /**
     * Static, so every instance in the process shares it. Only the first onCreateView, or the
     * first one after resetFirstTime, forces a fetch; later creations reuse the activity's cached
     * copy.
     */
    private static boolean firstTimeCreation = true;
    /**
     * The %s here and in the event variant below receives the author's name when editNewsClicked
     * refuses a non-author.
     */
    public static String NOTE_OWNER_DENY_NOTIFICATION = "%s is owner of this note.";
    public static String EVENT_OWNER_DENY_NOTIFICATION = "%s is owner of this event.";

    /**
     * The %s receives "event" or "note", chosen by mNewsType in deleteNewsClicked.
     */
    public static String DELETE_FORMAT = "Are you sure you want to delete this %s?";
    private LayoutInflater mInflater;
    /**
     * Inflated once and reused on every redraw, so the ListView keeps a single header whose views
     * initListView overwrites in place.
     */
    private View mNewsItemHeader;
    /**
     * Shared by the comment edit and delete requests. It is not cancelable, so the user can't act
     * on the dialog while a request runs.
     */
    private ProgressDialog mProgressDialog;
    private News mNewsItem;
    /**
     * Set once in onCreateView from the argument's runtime type. refreshViews replaces mNewsItem
     * but never this, so the URLs and texts chosen by type stay fixed for the fragment.
     */
    private Consts.NEWS_TYPE mNewsType;
    private ListView mCommentsListView;
    private PullToRefreshLayout mPullToRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that initListView can inflate the header later, from refreshViews or a load,
        // outside this call.
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_view_news, container, false);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Loading...");
        mCommentsListView = (ListView) view.findViewById(R.id.commentsLV);
        mCommentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The header row carries no comment.
                if (position >= mCommentsListView.getHeaderViewsCount()) {
                    // getItemAtPosition goes through the ListView's header-wrapping adapter, so
                    // the header offset is already handled. Rows that CommentAdapter.isEnabled
                    // rejects are not clickable, so only the user's own comments open the edit
                    // dialog.
                    getCommentDialog((Comment) adapterView.getItemAtPosition(position));
                }
            }
        });
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
        // Required argument. It must hold a News, or the cast fails here or the next line throws.
        mNewsItem = (News) getArguments().getSerializable("news_object_key");
        Log.i("", "fragment: onCreateView" + mNewsItem.getName());
        mNewsType = mNewsItem instanceof Event ? Consts.NEWS_TYPE.Event : Consts.NEWS_TYPE.Note;
        // Every pull gesture calls load(true), which always asks the activity for a fresh copy and
        // ignores its cache.
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        load(true);
                    }
                })
                .setup(mPullToRefreshLayout);

        // On a recreation, such as after rotation, the view is rebuilt from the activity's copy
        // when it differs from the argument object. If that copy is null or equal, the argument
        // item is drawn until a load brings a fresh copy.
        if (firstTimeCreation) {
            // Cleared before loading, so any recreation that follows, such as one after rotation,
            // takes the cache branch below.
            firstTimeCreation = false;
            // This branch builds no header itself, unlike the else branch, which draws straight
            // away.
            load(true);
        } else {
            // The activity's cached copy is looked up by id. It is null when nothing has been
            // cached for that id.
            final News news = ((ViewNoteEventFragmentActivity) getActivity()).getNewsInfo(mNewsItem.getId());
            if (news != null && !news.equals(mNewsItem)) {
                refreshViews(news);
            } else {
                initListView();
            }
        }

        return view;
    }

    /**
     * Makes the next fragment created force a fetch again, since the flag is shared across
     * instances.
     */
    public static void resetFirstTime() {
        firstTimeCreation = true;
    }

    private void initListView() {
        // Inflated with no parent because it is attached later as a ListView header, not as part
        // of a layout.
        if (mNewsItemHeader == null) {
            mNewsItemHeader = mInflater.inflate(R.layout.news_item_header, null, false);
        }
        Log.e("test", "initListView: ");
        TextView name = (TextView) mNewsItemHeader.findViewById(R.id.nameTV);
        TextView description = (TextView) mNewsItemHeader.findViewById(R.id.newsItemDescriptionTV);
        // A photo is preferred over a video thumbnail. If both are null or empty, url stays null,
        // the loader shows the placeholder through showImageForEmptyUri, and the play icon keeps
        // whatever visibility an earlier draw gave it.
        String url = null;
        if (mNewsItem.getPhoto() != null && !mNewsItem.getPhoto().equals("")) {
            url = mNewsItem.getPhoto();
            mNewsItemHeader.findViewById(R.id.videoPlay).setVisibility(View.GONE);
        } else if (mNewsItem.getVideoThumbnail() != null && !mNewsItem.getVideoThumbnail().equals("")) {
            url = mNewsItem.getVideoThumbnail();
            mNewsItemHeader.findViewById(R.id.videoPlay).setVisibility(View.VISIBLE);
        }
        // Caching in memory and on disk means redraws after each reload reuse the image instead of
        // downloading it again.
        ImageLoader.getInstance().displayImage(url, (ImageView) mNewsItemHeader.findViewById(R.id.newsItemImageIV), new DisplayImageOptions.Builder().cacheInMemory(true).
                cacheOnDisc(true).showImageForEmptyUri(R.drawable.placeholder).
                showImageOnFail(R.drawable.placeholder).
                showImageOnLoading(R.drawable.placeholder).build());

        name.setText(mNewsItem.getName());
        if (mNewsItem instanceof Event) {
            // A one-off event ("never") shows its end date in the "to" field. A repeating event
            // shows the date the repetition stops instead, while "from" always shows the start
            // date.
            if (((Event) mNewsItem).getRecurring().equals("never")) {
                ((TextView) mNewsItemHeader.findViewById(R.id.eventToTV)).setText(Utils.formatEventDate(((Event) mNewsItem).getEndDate()));
            } else {
                ((TextView) mNewsItemHeader.findViewById(R.id.eventToTV)).setText(Utils.formatEventDate(((Event) mNewsItem).getRecurringEnd()));
            }
            ((TextView) mNewsItemHeader.findViewById(R.id.eventFromTV)).setText(Utils.formatEventDate(((Event) mNewsItem).getDate()));
            ((TextView) mNewsItemHeader.findViewById(R.id.eventRepeatTV)).setText(((Event) mNewsItem).getRecurring());
            ((TextView) mNewsItemHeader.findViewById(R.id.eventAuthorTV)).setText("by " + mNewsItem.getAuthorName());
            mNewsItemHeader.findViewById(R.id.eventInfo).setVisibility(View.VISIBLE);

            TextView eventsInvitedTV = (TextView) mNewsItemHeader.findViewById(R.id.eventInvited);
            // The count comes from getTotalMembers, which is also what eventInvitedClicked checks
            // before opening the member list.
            eventsInvitedTV.setText(((Event) mNewsItem).getTotalMembers() + " members invited");
            eventsInvitedTV.setVisibility(View.VISIBLE);
            mNewsItemHeader.findViewById(R.id.eventsInvitedContainer).setVisibility(View.VISIBLE);
            Log.d("EVENT", "YES EVENT");
        } else {
            ((TextView) mNewsItemHeader.findViewById(R.id.noteAuthorTV)).setText(mNewsItem.getAuthorName());
            ((TextView) mNewsItemHeader.findViewById(R.id.noteDateTV)).setText(Utils.formatEventDate(mNewsItem.getCreatedAt()));
            // Notes show the author and creation date in their own section. The event section is
            // left in its previous state.
            mNewsItemHeader.findViewById(R.id.noteInfo).setVisibility(View.VISIBLE);
        }
        description.setText(mNewsItem.getDescription());
        // The header is added only when none is present, so repeated redraws don't stack copies of
        // it above the comments.
        if (mCommentsListView.getHeaderViewsCount() == 0) {
            mCommentsListView.addHeaderView(mNewsItemHeader);
        }
        final EditText commentET = (EditText) mNewsItemHeader.findViewById(R.id.commentET);
        // Turning off horizontal scrolling makes the text wrap, so long comments show across four
        // lines instead of one scrolling line.
        commentET.setHorizontallyScrolling(false);
        commentET.setLines(4);
        commentET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits. The listener returns false in every case, so the
                // event is never consumed and default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String comment = v.getText().toString().trim();
                    // Trimmed text is checked, so a comment made only of whitespace is not sent.
                    if (!comment.equals("")) {
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("text", comment));
                        // Location is attached only to event comments, and only when a last known
                        // location exists.
                        if (mNewsType == Consts.NEWS_TYPE.Event && HomeTabActivity.getLastKnownLocation() != null) {
                            params.add(new BasicNameValuePair("latitude", String.valueOf(HomeTabActivity.getLastKnownLocation().getLatitude())));
                            params.add(new BasicNameValuePair("longitude", String.valueOf(HomeTabActivity.getLastKnownLocation().getLongitude())));
                        }
                        // A relative path with the item id in %d. For example, event 42 gives
                        // "events/42/addComment". The activity gets the EditText along with the
                        // request.
                        String url = String.format(mNewsType == Consts.NEWS_TYPE.Event ? "events/%d/addComment" : "notes/%d/addComment", mNewsItem.getId());
                        getFragmentActivity().addComment(params, url, commentET);
                    }
                }
                return false;
            }
        });
        // A new adapter is made on each redraw. Null comments become an empty array, which the
        // adapter shows as a single blank row.
        mCommentsListView.setAdapter(new CommentAdapter(mNewsItem.getComments() == null ? new Comment[0] : mNewsItem.getComments(), getActivity()));
    }

    /**
     * Public entry point for a fresh copy. It replaces the item first, because initListView reads
     * everything from mNewsItem.
     */
    public void refreshViews(News news) {
        mNewsItem = news;
        initListView();
        // Notes, and events whose member list is already loaded, end the refresh indicator here.
        // Only events without members continue on to fetch them.
        if ((!(mNewsItem instanceof Event)) || ((Event) mNewsItem).getMembers() != null) {
            mPullToRefreshLayout.setRefreshComplete();
            return;
        }
        // The event id fills the format in the base URL plus the members suffix.
        HttpRequestAsyncTask<MembersModel> task = new HttpRequestAsyncTask<MembersModel>(String.format(Consts.BASE_URL + Consts.GET_MEMBERS_FOR_EVENT_SUFFIX, mNewsItem.getId()),
                HttpRequestAsyncTask.RequestType.GET, MembersModel.class) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(ApiResponse<MembersModel> result) {
                // A failed request is ignored. The members stay null, so the next refreshViews for
                // this item tries again.
                if (result.isSuccessful()) {
                    User[] users = result.getResponse().getUsers();
                    if (users == null) {
                        // A null user list becomes an empty array, so the event is marked as
                        // having members and later redraws skip this fetch.
                        users = new User[0];
                    }
                    ((Event) mNewsItem).setMembers(users);
                    for (User member : users) {
                        // Matched by id against the logged-in user. The first match copies its
                        // status and redraws the links; if the user isn't a member, the status and
                        // links stay as they were.
                        if (member.getId() == Settings.getInstance().getUser().getId()) {
                            ((Event) mNewsItem).setEventStatus(member.getEventStatus());
                            renderEventStatus();
                            break;
                        }
                    }
                }
            }
        };
        task.execute();
    }

    public void renderEventStatus() {
        // Status 0 offers both accept and decline links. Status 1, which acceptEvent sends, shows
        // the accepted label. Status 2, from declineEvent, shows the declined label. Any other
        // value leaves the four views unchanged.
        switch (((Event) mNewsItem).getEventStatus()) {
            case 0:
                mNewsItemHeader.findViewById(R.id.eventAcceptedTV).setVisibility(View.GONE);
                mNewsItemHeader.findViewById(R.id.eventDeclinedTV).setVisibility(View.GONE);
                mNewsItemHeader.findViewById(R.id.acceptLink).setVisibility(View.VISIBLE);
                mNewsItemHeader.findViewById(R.id.declineLink).setVisibility(View.VISIBLE);
                break;
            case 1:
                mNewsItemHeader.findViewById(R.id.eventAcceptedTV).setVisibility(View.VISIBLE);
                mNewsItemHeader.findViewById(R.id.eventDeclinedTV).setVisibility(View.GONE);
                mNewsItemHeader.findViewById(R.id.acceptLink).setVisibility(View.GONE);
                mNewsItemHeader.findViewById(R.id.declineLink).setVisibility(View.GONE);
                break;
            case 2:
                mNewsItemHeader.findViewById(R.id.eventAcceptedTV).setVisibility(View.GONE);
                mNewsItemHeader.findViewById(R.id.eventDeclinedTV).setVisibility(View.VISIBLE);
                mNewsItemHeader.findViewById(R.id.acceptLink).setVisibility(View.GONE);
                mNewsItemHeader.findViewById(R.id.declineLink).setVisibility(View.GONE);
                break;
        }
    }

    public void acceptEvent(ProgressDialog dialog) {
        Log.d("EVENT STATUS", "accept");
        // The dialog passed in is dismissed by updateEventStatus on every path, including when no
        // request is needed.
        updateEventStatus(1, dialog);
    }

    public void declineEvent(ProgressDialog dialog) {
        updateEventStatus(2, dialog);
        Log.d("EVENT STATUS", "decline");
    }

    public void updateEventStatus(final int eventStatus, final ProgressDialog progressDialog) {
        // Requires mNewsItem to be an Event. Sending the status it already has makes no request.
        // For example, accepting an event already at status 1 only closes the dialog.
        if (eventStatus != ((Event) mNewsItem).getEventStatus()) {
            HttpRequestAsyncTask<NullNode> task = new HttpRequestAsyncTask<NullNode>(String.format(Consts.BASE_URL + Consts.UPDATE_STATUS_SUFFIX, mNewsItem.getId()),
                    HttpRequestAsyncTask.RequestType.POST, NullNode.class) {
                @Override
                protected void onPostExecute(ApiResponse<NullNode> result) {
                    // The local status changes only after the server confirms it, so the links
                    // never show a status the server rejected.
                    if (result.isSuccessful()) {
                        ((Event) mNewsItem).setEventStatus(eventStatus);
                        renderEventStatus();
                    } else {
                        Log.e("", result.getHttpError());
                        Toast.makeText(getActivity(), result.getHttpError(), Toast.LENGTH_SHORT).show();
                    }
                    // Closed on both success and failure. A null dialog is allowed.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            };
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The body names the logged-in user and the new status. The event id goes only into
            // the URL.
            params.add(new BasicNameValuePair("userId", String.valueOf(Settings.getInstance().getUser().getId())));
            params.add(new BasicNameValuePair("status", String.valueOf(eventStatus)));
            task.execute(params);
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    public void load(boolean force) {
        // A forced load always fetches and shows the indicator. How the result arrives back is
        // left to the activity.
        if (force) {
            mPullToRefreshLayout.setRefreshing(true);
            getFragmentActivity().fetchNewsInfo(mNewsItem.getId());
        } else {
            final News news = getFragmentActivity().getNewsInfo(mNewsItem.getId());
            // Without force: no cached copy means fetch; a copy that differs from the shown item
            // is redrawn at once; an equal copy just stops the indicator.
            if (news == null || !news.equals(mNewsItem)) {
                if (news == null) {
                    mPullToRefreshLayout.setRefreshing(true);
                    getFragmentActivity().fetchNewsInfo(mNewsItem.getId());
                } else {
                    refreshViews(news);
                }
            } else {
                mPullToRefreshLayout.setRefreshComplete();
            }
        }
    }

    private ViewNoteEventFragmentActivity getFragmentActivity() {
        // Throws ClassCastException if the fragment is hosted by any other activity.
        return (ViewNoteEventFragmentActivity) getActivity();
    }

    public void zoomClicked() {
        // A photo opens in ViewPhotoActivity. Otherwise a video opens, and with neither the tap
        // does nothing.
        if (mNewsItem.getPhoto() != null && !mNewsItem.getPhoto().equals("")) {
            Intent intent = new Intent(getActivity(), ViewPhotoActivity.class);
            intent.putExtra("photo_url", mNewsItem.getPhoto());
            startActivity(intent);
        } else if (mNewsItem.getVideo() != null && !mNewsItem.getVideo().equals("")) {
            // Videos whose URL ends in ".mov" are not opened; a message is shown instead.
            if (mNewsItem.getVideo().endsWith(".mov")) {
                Toast.makeText(getActivity(), getString(R.string.video_from_iphone_message), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse(mNewsItem.getVideo());
                intent.setDataAndType(data, "video/*");
                startActivity(intent);
            }
        }
    }

    public void eventInvitedClicked(Group group) {
        // Requires an Event. With zero invited members the tap does nothing.
        if (((Event) mNewsItem).getTotalMembers() != 0) {
            Intent intent = new Intent(getActivity(), MembersInvitedActivity.class);
            intent.putExtra("group_key", group);
            intent.putExtra("news_item", mNewsItem);
            startActivity(intent);
        }
    }

    public void editNewsClicked(Group group) {
        if (isAllowed()) {
            Intent intent;
            if (mNewsType == Consts.NEWS_TYPE.Event) {
                intent = new Intent(getActivity(), EditEventActivity.class);
            } else {
                intent = new Intent(getActivity(), EditNoteActivity.class);
            }
            intent.putExtra("group_key", group);
            intent.putExtra("news_item", mNewsItem);
            // Started from the activity with request code 1, so the result goes to the activity's
            // onActivityResult, not the fragment's.
            getActivity().startActivityForResult(intent, 1);
        } else {
            getAlertDialog(String.format(mNewsType == Consts.NEWS_TYPE.Event ? EVENT_OWNER_DENY_NOTIFICATION : NOTE_OWNER_DENY_NOTIFICATION, mNewsItem.getAuthorName())).show();
        }
    }

    private AlertDialog getAlertDialog(String notification) {
        // A non-cancelable notice whose only button, "Ok", just closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setMessage(notification);
        return builder.create();
    }

    private boolean isAllowed() {
        // Editing and deleting the item are allowed only to its author, checked against the
        // logged-in user from Settings.
        return mNewsItem.isAuthor(Settings.getInstance().getUser());
    }

    public void deleteNewsClicked() {
        if (isAllowed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The delete itself, and what happens after it, is handed to the hosting
                    // activity.
                    getFragmentActivity().deleteNews(mNewsItem);
                }
            });
            builder.setMessage(String.format(DELETE_FORMAT, mNewsType == Consts.NEWS_TYPE.Event ? "event" : "note"));
            builder.create().show();
        } else {
            getAlertDialog(PERMISSION_DENIED_NOTIFICATION).show();
        }
    }

    public void shareViaSMS() {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // The sms_body extra pre-fills the message text in the messaging app.
        sendIntent.putExtra("sms_body", mNewsItem.getSMSBody());
        sendIntent.setType("vnd.android-dir/mms-sms");
        startActivity(sendIntent);
    }

    public void shareViaMail() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_SUBJECT, mNewsItem.getName());
        i.putExtra(Intent.EXTRA_TEXT, mNewsItem.getMailBody());
        try {
            // The chooser lists mail-capable apps. ActivityNotFoundException is caught so a device
            // with none shows a toast instead of crashing.
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public News getNewsItem() {
        return mNewsItem;
    }

    ///////// CommentAdapter
    public static class CommentAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Comment[] mComments;
        private Context mContext;

        /**
         * The comments are sorted as soon as they are passed in. The array must not be null;
         * initListView substitutes an empty one for null.
         */
        public CommentAdapter(Comment[] comments, Context context) {
            mComments = comments;
            sortComments();
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        private void sortComments() {
            // Sorts by updatedAt, falling back to createdAt, and the reverse order puts the newest
            // first. For example, A updated at 10:00 and B only created at 11:00 gives B then A.
            List<Comment> comList = new ArrayList<Comment>(Arrays.asList(mComments));
            Collections.sort(comList, Collections.reverseOrder(new Comparator<Comment>() {
                @Override
                public int compare(Comment lhs, Comment rhs) {
                    Date lDate;
                    if (lhs.getUpdatedAt() != null) {
                        lDate = lhs.getUpdatedAt();
                    } else {
                        lDate = lhs.getCreatedAt();
                    }
                    return lDate.compareTo(rhs.getUpdatedAt() != null ? rhs.getUpdatedAt() : rhs.getCreatedAt());
                }
            }));
            // The sorted result goes into a new array, so the caller's array keeps its original
            // order.
            mComments = new Comment[mComments.length];
            comList.toArray(mComments);
        }

        @Override
        public int getCount() {
            // An empty list still reports one row, so a blank row stands in for the list body.
            return mComments.length == 0 ? 1 : mComments.length;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only rows holding the logged-in user's own comments are enabled. The blank row fails
            // the length check, so it is never clickable.
            return mComments.length > position && mComments[position].getAuthor().getId() == Settings.getInstance().getUser().getId();
        }

        @Override
        public Object getItem(int position) {
            // The blank row gets a new empty Comment rather than an index into the empty array.
            return mComments.length == 0 ? new Comment() : mComments[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (mComments.length == 0) {
                // The blank row is an empty ViewStub and is never recycled for a real comment.
                view = new ViewStub(mContext);
            } else {
                ViewHolder holder;
                // A recycled ViewStub carries no holder tag, so a fresh row is inflated instead of
                // reading a tag that isn't there.
                if (convertView == null || convertView instanceof ViewStub) {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.layout_lv_comment, parent, false);
                    holder.content = (TextView) convertView.findViewById(R.id.contentTV);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                Comment comment = mComments[position];
                // Each row shows the comment text, then the author in grey italics inside
                // parentheses, then the formatted creation date in italics.
                holder.content.setText(Html.fromHtml(comment.getText() + " " +
                        "<i><font color='#6F6F6F'>" + "(" + comment.getAuthorName() + ")" + "</font></i>" +
                        " <i>" + Utils.formatDate(comment.getCreatedAt()) + "</i>"));
                view = convertView;
            }
            return view;
        }

        /**
         * Replaces the list, re-sorts it and redraws. The array must not be null, for the same
         * reason as in the constructor.
         */
        public void refresh(Comment[] comments) {
            mComments = comments;
            sortComments();
            notifyDataSetChanged();
        }

        private static class ViewHolder {
            public TextView content;
        }
    }

    private void getCommentDialog(final Comment comment) {
        Log.d("comment", comment.toString());
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.edit_comment_dialog, null);
        final EditText commentET = (EditText) dialogView.findViewById(R.id.commentET);
        // The comment is tagged onto the dialog view. The callbacks below use the final comment
        // instead.
        dialogView.setTag(comment);
        commentET.setText(comment.getText());
        dialogBuilder.setView(dialogView)
                .setTitle("Edit comment")
                .setPositiveButton("Edit", null)
                .setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A second confirmation is shown before deleting. Its "No" has no
                        // listener, so it only closes.
                        new AlertDialog.Builder(getActivity())
                                .setMessage("Are you sure you want to delete this comment?")
                                .setNegativeButton("No", null)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                                        // Only the comment id is posted. The item id fills the
                                        // URL, and event and note comments use different delete
                                        // suffixes.
                                        params.add(new BasicNameValuePair("commentID", String.valueOf(comment.getId())));
                                        String commentUrl;
                                        if (mNewsItem instanceof Event) {
                                            commentUrl = String.format(Consts.BASE_URL + Consts.DELETE_EVENT_COMMENT_SUFFIX, mNewsItem.getId());
                                        } else {
                                            commentUrl = String.format(Consts.BASE_URL + Consts.DELETE_NOTE_COMMENT_SUFFIX, mNewsItem.getId());
                                        }
                                        HttpRequestAsyncTask<NullNode> task = new HttpRequestAsyncTask<NullNode>(commentUrl,
                                                HttpRequestAsyncTask.RequestType.POST, NullNode.class) {
                                            @Override
                                            protected void onPreExecute() {
                                                // The shared progress dialog is shown while the
                                                // request runs.
                                                mProgressDialog.show();
                                            }

                                            @Override
                                            protected void onPostExecute(ApiResponse<NullNode> result) {
                                                if (mProgressDialog != null) {
                                                    mProgressDialog.cancel();
                                                }
                                                if (result.isSuccessful()) {
                                                    // Success forces a full reload, so the comment list
                                                    // is redrawn from the server's copy rather than
                                                    // edited locally.
                                                    load(true);
                                                } else {
                                                    Log.e("", result.getHttpError());
                                                    Toast.makeText(getActivity(), result.getHttpError(), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        };
                                        task.execute(params);
                                    }
                                })
                                .show();
                    }
                })
                .setNegativeButton("Cancel", null);
        // Created before the show listener is set, because that listener needs this dialog's
        // buttons.
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // The positive button's listener is replaced after showing because the default
                // button listener always closes the dialog. With this one, empty text keeps the
                // dialog open, and the dialog closes only when the request returns.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only empty text is rejected; unlike new comments, edits are not trimmed,
                        // so whitespace-only text is sent.
                        if (TextUtils.isEmpty(commentET.getText())) {
                            Toast.makeText(getActivity(), "Comment text is required", Toast.LENGTH_SHORT).show();
                        } else {
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("text", commentET.getText().toString()));
                            params.add(new BasicNameValuePair("commentID", String.valueOf(comment.getId())));
                            String commentUrl;
                            if (mNewsItem instanceof Event) {
                                commentUrl = String.format(Consts.BASE_URL + Consts.EDIT_EVENT_COMMENT_SUFFIX, mNewsItem.getId());
                            } else {
                                commentUrl = String.format(Consts.BASE_URL + Consts.EDIT_NOTE_COMMENT_SUFFIX, mNewsItem.getId());
                            }
                            HttpRequestAsyncTask<CommentModel> task = new HttpRequestAsyncTask<CommentModel>(commentUrl,
                                    HttpRequestAsyncTask.RequestType.POST, CommentModel.class) {
                                @Override
                                protected void onPreExecute() {
                                    mProgressDialog.show();
                                }

                                @Override
                                protected void onPostExecute(ApiResponse<CommentModel> result) {
                                    // The edit dialog closes whether or not the edit succeeded.
                                    // Failures are reported only by a toast.
                                    dialog.dismiss();
                                    if (mProgressDialog != null) {
                                        mProgressDialog.cancel();
                                    }
                                    if (result.isSuccessful()) {
                                        load(true);
                                    } else {
                                        Log.e("", result.getHttpError());
                                        Toast.makeText(getActivity(), result.getHttpError(), Toast.LENGTH_SHORT).show();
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

    @Override
    public void onDestroyView() {
        // Logs the item name when the view is torn down.
        Log.i("", "fragment: onDestroyView" + mNewsItem.getName());
        super.onDestroyView();
    }

    public void setPullRefreshComplete() {
        // The layout may still be null if this is called before onCreateView has assigned it.
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshComplete();
        }
    }
}
