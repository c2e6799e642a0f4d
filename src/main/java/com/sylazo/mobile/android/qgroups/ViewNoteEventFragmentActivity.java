/*
 * Gets a group, a list of notes or events, and a type string through the intent. It shows one
 * ViewNoteEventFragment page per list item, starting on the page whose item id matches
 * SELECTED_NEWS_ID. The fragments call back into fetchNewsInfo, addComment and deleteNews. Each
 * successful fetch stores the item in mNewsInfo under its id and marks it seen in the local
 * database. mIsEvent chooses the event or note endpoint and the response getter for the whole
 * screen. The public click handlers forward to whichever fragment is currently shown.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.CommentModel;
import com.sylazo.mobile.android.qgroups.models.Event;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.News;
import com.sylazo.mobile.android.qgroups.models.NewsItemModel;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.FragmentFactory;
import com.sylazo.mobile.android.qgroups.utils.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Pages through the notes or events of a group, one ViewNoteEventFragment per item, and keeps the
 * copy last fetched for each id.
 */
public class ViewNoteEventFragmentActivity extends GroupSearchableFragmentActivityBase {

	public static final String SELECTED_NEWS_ID = "selected_news_id";

	private static final int EDIT_REQUEST_CODE = 1;

	private Group mGroup;
	/**
	 * The order of this list is the order of the pages, so an index here is a pager position; the
	 * code maps ids to positions by searching it.
	 */
	private ArrayList<News> mNewsList;
	private boolean mIsEvent;
	/**
	 * Keyed by item id. Each successful fetch overwrites the entry, and entries are never removed.
	 */
	private SparseArray<News> mNewsInfo = new SparseArray<News>();
	private ViewPager mPager;
	/**
	 * Its getFragment can return null for a page that is not currently held, and the code below
	 * checks for that before using the result.
	 */
	private MemberFragmentActivity.ScreenSlidePagerAdapter<ViewNoteEventFragment> mPagerAdapter;
	private ProgressDialog mProgressDialog;
	private AlertDialog mShareDialog;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_item_pager);

		// The fragment keeps static state, so only the first page created from here loads itself.
		ViewNoteEventFragment.resetFirstTime();

		mGroup = (Group) getIntent().getSerializableExtra("group_key");
		mNewsList = (ArrayList<News>) getIntent().getSerializableExtra("news_list_key");
		// True only when the extra equals the Event constant's name; a missing or different value
		// makes the whole screen treat items as notes.
		mIsEvent = Consts.NEWS_TYPE.Event.toString().equals(getIntent().getStringExtra("news_type"));

		// The title is the nickname, or the group name when the nickname is null, empty or only
		// whitespace.
		String nickname = null;
		if (mGroup.getSettings() != null)
			nickname = mGroup.getSettings().getNickname();
		if (nickname == null || nickname.trim().equals(""))
			nickname = mGroup.getName();
		setTitle(nickname);

		// One non-cancelable dialog is shared by addComment, deleteNews and the accept and decline
		// handlers.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Loading...");

		// SELECTED_NEWS_ID is an item id, not a position.
		int selectedId = getIntent().getIntExtra(SELECTED_NEWS_ID, -1);
		// When no id matches, including the -1 used when the extra is missing, the pager opens on
		// the first item.
		int startIndex = 0;
		for (int i = 0; i < mNewsList.size(); i++) {
			if (mNewsList.get(i).getId() == selectedId) {
				startIndex = i;
				break;
			}
		}

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Only selecting a page triggers a load; the scroll callbacks above are left
				// empty.
				if (mPagerAdapter.getFragment(position) != null)
					mPagerAdapter.getFragment(position).load(false);
			}
		});

		mPagerAdapter = new MemberFragmentActivity.ScreenSlidePagerAdapter<ViewNoteEventFragment>(getSupportFragmentManager(),
				new NewsFragmentFactory(mNewsList));
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(startIndex);
	}

	/**
	 * The copy last fetched for this id, or null if it has not been fetched yet.
	 */
	public News getNewsInfo(int id) {
		return mNewsInfo.get(id);
	}

	public void fetchNewsInfo(final int id) {
		// The endpoint depends on mIsEvent, not on the item's own class.
		String url = Consts.BASE_URL + String.format(mIsEvent ? Consts.VIEW_EVENT_SUFFIX : Consts.VIEW_NOTE_SUFFIX, id);
		HttpRequestAsyncTask<NewsItemModel> task = new HttpRequestAsyncTask<NewsItemModel>(url,
				HttpRequestAsyncTask.RequestType.GET, NewsItemModel.class) {

			@Override
			protected void onPostExecute(ApiResponse<NewsItemModel> result) {
				// The fragment is looked up when the answer arrives, because the user may have
				// swiped away. When that page is not held, only the cache and the seen-state are
				// updated.
				ViewNoteEventFragment fragment = getFragmentForId(id);
				if (result.isSuccessful()) {
					News news = mIsEvent ? result.getResponse().getEvent() : result.getResponse().getNote();
					mNewsInfo.put(id, news);
					// This runs only after a successful fetch, so a failed request leaves the
					// item's status unchanged.
					markSeen(id);
					if (fragment != null)
						fragment.refreshViews(news);
				} else {
					Toast.makeText(ViewNoteEventFragmentActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
					if (fragment != null)
						fragment.setPullRefreshComplete();
				}
			}
		};
		task.execute();
	}

	/**
	 * url is relative, e.g. "events/42/addComment". The field is cleared only once the comment
	 * is accepted, then the item is fetched again.
	 */
	public void addComment(List<NameValuePair> params, String url, final EditText et) {
		// The id is taken now, so the refetch after posting targets the item that was commented
		// on, even if the user swipes while the request runs.
		final int id = mNewsList.get(mPager.getCurrentItem()).getId();
		HttpRequestAsyncTask<CommentModel> task = new HttpRequestAsyncTask<CommentModel>(Consts.BASE_URL + url,
				HttpRequestAsyncTask.RequestType.POST, CommentModel.class) {

			@Override
			protected void onPreExecute() {
				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(ApiResponse<CommentModel> result) {
				if (mProgressDialog != null)
					mProgressDialog.cancel();
				if (result.isSuccessful()) {
					et.setText("");
					fetchNewsInfo(id);
				} else {
					Toast.makeText(ViewNoteEventFragmentActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute(params);
	}

	public void deleteNews(final News news) {
		// Chosen from the object's runtime class, whereas fetchNewsInfo uses mIsEvent.
		final boolean isEvent = news instanceof Event;
		String url = Consts.BASE_URL
				+ String.format(isEvent ? Consts.DELETE_EVENT_SUFFIX : Consts.DELETE_NOTE_SUFFIX, news.getId());
		HttpRequestAsyncTask<Void> task = new HttpRequestAsyncTask<Void>(url, HttpRequestAsyncTask.RequestType.POST,
				Void.class, true) {

			@Override
			protected void onPreExecute() {
				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(ApiResponse<Void> result) {
				if (mProgressDialog != null)
					mProgressDialog.cancel();
				if (result.isSuccessful()) {
					// The local cache drops the item too, so the list screens don't show it again.
					DatabaseHelper databaseHelper = createDatabaseHelper();
					if (isEvent)
						databaseHelper.deleteEvent(mGroup.getId(), news.getId());
					else
						databaseHelper.deleteNote(mGroup.getId(), news.getId());
					// After a delete the whole pager closes, not just the deleted page.
					finish();
				} else {
					Toast.makeText(ViewNoteEventFragmentActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute();
	}

	/**
	 * The server marks an item seen when it is fetched: an item listed as updated is marked seen in
	 * the cache too, and its group's badge goes down, once.
	 */
	private void markSeen(int id) {
		// Resetting the listed item's status to 0 is what makes this happen only once: later
		// fetches of the same id find a status of 0 and skip both database writes.
		for (News listed : mNewsList) {
			if (listed.getId() == id && listed.getStatus() != 0) {
				listed.setStatus(0);
				DatabaseHelper databaseHelper = createDatabaseHelper();
				if (mIsEvent) {
					databaseHelper.setEventStatus(0, mGroup.getId(), id);
					databaseHelper.decreaseEventBadges(mGroup.getId());
				} else {
					databaseHelper.setNoteStatus(0, mGroup.getId(), id);
					databaseHelper.decreaseNoteBadges(mGroup.getId());
				}
			}
		}
	}

	private DatabaseHelper createDatabaseHelper() {
		// The database file name is the current user's first name followed by their id; for
		// example, first name "Sam" with id 7 gives "Sam7.db". This needs Settings to hold the
		// logged-in user.
		String dbName = Settings.getInstance().getUser().getFirstName() + Settings.getInstance().getUser().getId() + ".db";
		return new DatabaseHelper(getApplicationContext(), dbName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment starts the edit screens with request code 1 on this activity.
		if (requestCode == EDIT_REQUEST_CODE && resultCode == RESULT_OK) {
			// Refetches the item on the page that is current when the edit screen returns.
			fetchNewsInfo(mNewsList.get(mPager.getCurrentItem()).getId());
		}
	}

	private ViewNoteEventFragment getCurrentFragment() {
		// Returns the fragment for the current position, which is what every handler below acts
		// on.
		return mPagerAdapter.getFragment(mPager.getCurrentItem());
	}

	private ViewNoteEventFragment getFragmentForId(int id) {
		for (int i = 0; i < mNewsList.size(); i++) {
			if (mNewsList.get(i).getId() == id)
				return mPagerAdapter.getFragment(i);
		}
		return null;
	}

	/*
	 * onClick handlers of the fragment's layouts
	 */

	public void zoomClicked(View v) {
		getCurrentFragment().zoomClicked();
	}

	public void editNewsClicked(View v) {
		getCurrentFragment().editNewsClicked(mGroup);
	}

	public void deleteNewsClicked(View v) {
		getCurrentFragment().deleteNewsClicked();
	}

	public void eventInvitedClicked(View v) {
		getCurrentFragment().eventInvitedClicked(mGroup);
	}

	public void acceptClicked(View v) {
		// The same dialog object is passed to the fragment along with the accept or decline call.
		mProgressDialog.show();
		getCurrentFragment().acceptEvent(mProgressDialog);
	}

	public void declineClicked(View v) {
		mProgressDialog.show();
		getCurrentFragment().declineEvent(mProgressDialog);
	}

	public void shareNewsClicked(View v) {
		// Built once on first use and then reused on later taps.
		if (mShareDialog == null) {
			mShareDialog = new AlertDialog.Builder(this).setCancelable(true).setTitle("Share via")
					.setView(getLayoutInflater().inflate(R.layout.share_dialog, null))
					.setNegativeButton("Cancel", null).create();
		}
		mShareDialog.show();
	}

	public void shareViaSMS(View v) {
		// mShareDialog is created only in shareNewsClicked, so these handlers rely on that having
		// run first.
		mShareDialog.dismiss();
		getCurrentFragment().shareViaSMS();
	}

	public void shareViaMail(View v) {
		mShareDialog.dismiss();
		getCurrentFragment().shareViaMail();
	}

	/**
	 * Builds the page for the item at an index, passing the item as "news_object_key".
	 */
	private static class NewsFragmentFactory extends FragmentFactory<News> {

		public NewsFragmentFactory(ArrayList<News> array) {
			super(array);
		}

		@Override
		public Fragment create(int index) {
			ViewNoteEventFragment fragment = new ViewNoteEventFragment();
			Bundle args = new Bundle();
			args.putSerializable("news_object_key", array.get(index));
			fragment.setArguments(args);
			return fragment;
		}
	}
}
