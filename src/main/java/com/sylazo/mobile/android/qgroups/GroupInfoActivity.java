/*
 * Shows one group's home screen (photo, description, badge counters, the latest events and notes,
 * a side drawer menu and tabs to the group's other screens) and keeps it in step with a per-user
 * local database and the server. Each resume runs initializeGroupInfoData, which either fills the
 * screen from the database or starts a network chain. In that chain, fetchMembers calls
 * refreshLatestNews on success, which fires one events request and one notes request, and
 * processResponse counts their completions and draws the list once both have arrived. The
 * isLoading flag marks a running chain; notifications for this group are queued while it is set
 * and handled one at a time when loading ends, each by refreshing badges. BadgesManager callbacks
 * update the counters and close the pull-to-refresh indicator when no chain is running.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Badge;
import com.sylazo.mobile.android.qgroups.models.BadgesModel;
import com.sylazo.mobile.android.qgroups.models.Event;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.MembersModel;
import com.sylazo.mobile.android.qgroups.models.News;
import com.sylazo.mobile.android.qgroups.models.NewsModel;
import com.sylazo.mobile.android.qgroups.models.Note;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.BadgesManager;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.OnNotificationReceivedListener;
import com.sylazo.mobile.android.qgroups.utils.QGroupNotificationObject;
import com.sylazo.mobile.android.qgroups.utils.QGroupsNotificationManager;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class GroupInfoActivity extends GroupSearchableActivityBase implements AdapterView.OnItemClickListener, OnNotificationReceivedListener, BadgesManager.BadgesFetchListener {
	
	/**
	 * Intent extra keys shared with the screens started from here; GROUP_KEY carries the
	 * serialized Group both ways, including in results read by onActivityResult.
	 */
	public static final String GROUP_KEY = "group_key";
	public static final String NEWS_TYPE_KEY = "news_type";
	public static final String NEWS_ID_KEY = "news_id";
	/**
	 * Request codes matched in onActivityResult; only results with RESULT_OK and non-null data
	 * change the group.
	 */
	public static final int REQUEST_CODE_MY_PROFILE = 1;
	private static final int REQUEST_CODE_ADMINISTRATION = 2;
	/**
	 * When true in the starting intent, the first initializeGroupInfoData skips the cached members
	 * and refetches; the flag is then cleared so later resumes use the cache again.
	 */
	public static final String FORCE_REFRESH_KEY = "force_refresh_key";
	
	private Group mGroup;
	private PullToRefreshLayout mPullToRefreshLayout;
	private TextView mMembersNotifTV;
	private TextView mEventsNotifTV;
	private TextView mNotesNotifTV;
	private LinearLayout mLatestNewsLL;
	/**
	 * Number of news requests in the current refreshLatestNews round (two), compared against
	 * executedRequests, the number that have finished; the list is drawn when they become equal.
	 */
	private int requestsCount;
	private boolean forceRefresh = false;
	/**
	 * Events and notes collected for the current round; updateLatestNewsLayout sorts it and trims
	 * it to LATEST_NEWS_COUNT entries.
	 */
	private List<News> mLatestNews= new ArrayList<News>();
	private int executedRequests = 0;
	/**
	 * News tasks of the current round, kept so cancelRunningTasks can stop them before a new round
	 * or when leaving the screen.
	 */
	private List<HttpRequestAsyncTask<NewsModel>> tasks = new ArrayList<HttpRequestAsyncTask<NewsModel>>();
	/**
	 * Notifications for this group that arrived while loading, in arrival order, without
	 * duplicates.
	 */
	private ArrayList<QGroupNotificationObject> mNotificationList = new ArrayList<QGroupNotificationObject>();
	private DrawerLayout mDrawerLayout;
	/**
	 * True from the start of fetchMembers or refreshLatestNews until the news round completes or
	 * the members request fails; while true, notifications are only queued and badge callbacks
	 * leave the refresh indicator running.
	 */
	private boolean isLoading;
	private DatabaseHelper databaseHelper;
	private HttpRequestAsyncTask<BadgesModel> badgesTask;
	private HttpRequestAsyncTask<MembersModel> mMembersTask;
	private ListView mMenuListView;
	private MenuItem[] mMenuItems;
	/**
	 * Upper bound both on items shown in the latest-news section and on items taken from each news
	 * response.
	 */
	public static final int LATEST_NEWS_COUNT = 3;
	
	/**
	 * Builds a helper for a database named from the current user's first name and id plus ".db",
	 * so each signed-in user gets a separate file. The background tasks call it too and treat a
	 * NullPointerException from it as a reason to skip the database write.
	 */
	private DatabaseHelper createDatabaseHelper() {
		String databaseName = Settings.getInstance().getUser().getFirstName() + Settings.getInstance().getUser().getId() + ".db";
		Log.i(getLocalClassName(), "onCreate Initializing databasehelper for: " + databaseName);
		return new DatabaseHelper(getApplicationContext(), databaseName);
	}
	
	/**
	 * Takes the oldest queued notification, if any, and handles only that one; the rest wait for a
	 * later call, which comes when loading ends, when tasks are cancelled or when another
	 * notification arrives while idle.
	 */
	private void handleDelayedNotifications() {
		if(mNotificationList != null && mNotificationList.size() > 0) {
			QGroupNotificationObject notification = mNotificationList.get(0);
			mNotificationList.remove(0);
			handleNotification(notification);
		}
	}
	
	/**
	 * Handling a notification only shows the refresh indicator and asks for fresh badges;
	 * onBadgesFetchFinished later updates the counters and hides the indicator unless a load is
	 * running.
	 */
	private void handleNotification(QGroupNotificationObject notification) {
		Log.d(getLocalClassName(), "handleNotification: " + notification.getRawMessage());
		mPullToRefreshLayout.setRefreshing(true);
		BadgesManager.getInstance().refreshBadges();
	}

    /**
     * Chooses between cache and network. Example: badges are loaded, members are cached, events
     * are cached but notes are not, so the indicator is shown and only the news round runs.
     * Without badges, or without a database helper, only a badge refresh is started.
     */
    private void initializeGroupInfoData() {
        if(databaseHelper != null) {
            Badge[] badges = BadgesManager.getInstance().getAllBadges();
            if(badges != null) {
                updateBadges();
                // Members missing from the database, or a forced refresh, send the flow through
                // fetchMembers, which chains into refreshLatestNews.
                if(databaseHelper.areMembersFetched(mGroup.getId()) && !forceRefresh) {
                    mSearchWrapper.setMembers(databaseHelper.getUsersForGroup(mGroup.getId()));
                    if(databaseHelper.areEventsFetched(mGroup.getId()) && databaseHelper.areNotesFetched(mGroup.getId())) {
                        // All cached events and notes are added here; updateLatestNewsLayout then
                        // sorts them and keeps the first three.
                        mLatestNews.clear();
                        Event[] events = databaseHelper.getEventsForGroup(mGroup.getId());
                        Note[] notes = databaseHelper.getNotesForGroup(mGroup.getId());
                        if(events != null && events.length > 0) {
                            mSearchWrapper.setEvents(events);
                            for(Event event : events) {
                                mLatestNews.add(event);
                            }
                        }
                        if(notes != null && notes.length > 0) {
                            mSearchWrapper.setNotes(notes);
                            for(Note note : notes) {
                                mLatestNews.add(note);
                            }
                        }
                        updateLatestNewsLayout();
                        handleDelayedNotifications();
                    } else {
                        mPullToRefreshLayout.setRefreshing(true);
                        refreshLatestNews();
                    }
                } else {
                    mPullToRefreshLayout.setRefreshing(true);
                    // Clearing the flag before fetching means only this first pass is forced.
                    forceRefresh = false;
                    fetchMembers();
                }
            } else {
                mPullToRefreshLayout.setRefreshing(true);
                BadgesManager.getInstance().refreshBadges();
            }
        } else {
            mPullToRefreshLayout.setRefreshing(true);
            BadgesManager.getInstance().refreshBadges();
        }
    }

	/**
	 * Search stays disabled until updateLatestNewsLayout finishes drawing the news. The
	 * notification listener is registered here and removed only in onDestroy.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        isSearchEnabled = false;
        initializeGroupInfoData();
		QGroupsNotificationManager.getInstance().addNotificationListener(this);
		setGroupImage();
	}
	
	/**
	 * The database helper is created before the layout, and the intent must carry a Group under
	 * GROUP_KEY, since the title, menu and texts below read it directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		databaseHelper = createDatabaseHelper();
		setContentView(R.layout.activity_group_info);
		BadgesManager.getInstance().addBadgesFetchListener(this);
		mNotificationList.clear();
		isLoading = false;
		
		mGroup = (Group)getIntent().getSerializableExtra(GroupInfoActivity.GROUP_KEY);
		forceRefresh = getIntent().getBooleanExtra(FORCE_REFRESH_KEY, false);
		
		String groupName = null;
		// Title rule, also used in onActivityResult: the nickname from the group's settings when
		// it is non-blank, otherwise the group name.
		if(mGroup.getSettings() != null) {
			groupName = mGroup.getSettings().getNickname();
		}
		
		if(groupName == null || groupName.trim().equals("")) {
			groupName = mGroup.getName();	
		}
		
		setTitle(groupName);
		
		leftActionBarButton.setVisibility(View.VISIBLE);
		leftActionBarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerClicked();
			}
		});
		
		mSearchWrapper.setGroup(mGroup);
		
		// initMenuItems must run before the adapter is built, because the adapter keeps the array
		// it is given.
		initMenuItems();
		mMembersNotifTV = (TextView)findViewById(R.id.notifText2);
		mEventsNotifTV = (TextView)findViewById(R.id.notifText3);
		mNotesNotifTV = (TextView)findViewById(R.id.notifText4);	
		mMenuListView = (ListView)findViewById(R.id.left_drawer);
		mMenuListView.setAdapter(new MenuAdapter(mMenuItems, this));
		mMenuListView.setOnItemClickListener(this);
		mLatestNewsLL = (LinearLayout)findViewById(R.id.latestNewsLL);
		((TextView)findViewById(R.id.aboutGroupTitle)).setText(mGroup.getName());
		((TextView)findViewById(R.id.aboutGroupDescription)).setText(mGroup.getAbout());
		mPullToRefreshLayout = (PullToRefreshLayout)findViewById(R.id.ptr_layout);
		// A pull gesture refreshes only the badges; members and news reload through
		// initializeGroupInfoData on resume.
		ActionBarPullToRefresh.from(this).allChildrenArePullable().listener(new OnRefreshListener() {
			
			@Override
			public void onRefreshStarted(View view) {
				BadgesManager.getInstance().refreshBadges();
			}
		}).setup(mPullToRefreshLayout);
		
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);	
	}
	
	/**
	 * Sizes the photo from the screen width: width is the screen width minus both horizontal
	 * margins, height is two thirds of the screen width. Example: a 1080-pixel screen with
	 * 48-pixel margins gives 984 by 720. Multiplying before dividing keeps integer precision.
	 */
	public void setGroupImage() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
        int width = screenWidth - 2 * getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
		int height = screenWidth * 320 / 480;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		((ImageView)findViewById(R.id.groupPhoto)).setLayoutParams(params);
		// The placeholder image shows while loading, on failure and when the photo URL is empty;
		// loaded images are cached in memory and on disk.
		ImageLoader.getInstance().displayImage(mGroup.getPhoto(), (ImageView)findViewById(R.id.groupPhoto), new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.showImageForEmptyUri(R.drawable.placeholder)
		.showImageOnFail(R.drawable.placeholder)
		.showImageOnLoading(R.drawable.placeholder)
		.build());
	}

	/**
	 * The hardware menu key toggles the drawer and is reported as handled; all other keys go to
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			drawerClicked();
			isHandled =true;
			break;
		default:
			isHandled = super.onKeyDown(keyCode, event);
			break;
		}
		return isHandled;
	}

	/**
	 * Opens the drawer anchored at the start edge when it is closed, closes it otherwise.
	 */
	public void drawerClicked() {
		if(!mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.openDrawer(Gravity.START);
		} else {
			mDrawerLayout.closeDrawer(Gravity.START);
		}
	}
	
	/**
	 * Each counter shows its number and becomes visible when the group's badge has a positive
	 * count; otherwise it is emptied and hidden. When no badge exists for the group, the views
	 * keep whatever they showed before.
	 */
	private void updateBadges() {
        Log.d(getLocalClassName(), "updateBadges");
        Badge badge = BadgesManager.getInstance().getBadgeForGroup(mGroup.getId());
        if(badge == null) {
            Log.d(getLocalClassName(), "Badge is NULL");
        } else {
            mMembersNotifTV.setText(badge != null && badge.getNotApprovedMembers() > 0 ? badge.getNotApprovedMembers() + "" : "");
            mMembersNotifTV.setVisibility(badge != null && badge.getNotApprovedMembers() > 0 ? View.VISIBLE : View.GONE);
            mEventsNotifTV.setText(badge != null && badge.getUpdatedEvents() > 0 ? badge.getUpdatedEvents() + "" : "");
            mEventsNotifTV.setVisibility(badge != null && badge.getUpdatedEvents() > 0 ? View.VISIBLE : View.GONE);
            mNotesNotifTV.setText(badge != null && badge.getUpdatedNotes() > 0 ? badge.getUpdatedNotes() + "" : "");
            mNotesNotifTV.setVisibility(badge != null && badge.getUpdatedNotes() > 0 ? View.VISIBLE : View.GONE);
        }
	}
	
	/**
	 * Loads the group's members. The background step stores them through a helper created on the
	 * worker thread rather than the activity's field. The main-thread step hands them to the
	 * search wrapper and starts the news round.
	 */
	private void fetchMembers() {
		isLoading = true;
		// URL is BASE_URL plus the members suffix, with the group id substituted by String.format.
		mMembersTask = new HttpRequestAsyncTask<MembersModel>(String.format(Consts.BASE_URL + Consts.GET_MEMBERS_SUFFIX, mGroup.getId()), HttpRequestAsyncTask.RequestType.GET, MembersModel.class) {
			
			@Override
			protected ApiResponse<MembersModel> doInBackground(List<NameValuePair>... data) {
				ApiResponse<MembersModel> apiResponse = super.doInBackground(data);
				if(apiResponse.isSuccessful()) {
					DatabaseHelper db = null;
					try {
						db = createDatabaseHelper();
					} catch(NullPointerException ex) {
						ex.printStackTrace();
						return apiResponse;
					}
					db.setMembers(apiResponse.getResponse().getUsers(), mGroup.getId());
				}
				
				return apiResponse;
			}
			
			@Override
			protected void onPostExecute(ApiResponse<MembersModel> response) {
				if(response.isSuccessful()) {
					Log.d("", "Members request SUCCEDED: " + response.getResponse().toString());
					if(response.getResponse().getUsers() != null) {
						mSearchWrapper.setMembers(response.getResponse().getUsers());
					}
					// The news refresh starts with or without a user list; it clears isLoading and
					// completes the refresh indicator.
					refreshLatestNews();
				} else {
					// On failure the loading state ends here, one queued notification is handled,
					// and the error text is shown in a toast; the news round is not started.
					Log.d("", "Members request FAILED: " + response.getHttpError());
					isLoading = false;
					handleDelayedNotifications();
					Toast.makeText(GroupInfoActivity.this, response.getHttpError(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		mMembersTask.execute();
	}
	
	/**
	 * Stops the badge task and every unfinished news task; a cancelled AsyncTask gets onCancelled
	 * instead of onPostExecute, so stopped requests do not reach processResponse. The members task
	 * is not touched here; onDestroy cancels it separately. Also ends loading and handles one
	 * queued notification.
	 */
	private void cancelRunningTasks() {
		Log.d("TASK", "cancel running: " + tasks.size());
		
		if(badgesTask != null) {
			badgesTask.cancel(true);
		}
		
		for (HttpRequestAsyncTask<NewsModel> task : tasks) {
			if(task != null && !task.isCancelled()) {
				task.cancel(true);
			}
		}
		isLoading = false;
		handleDelayedNotifications();
		tasks.clear();
	}
	
	/**
	 * The counter is reset and the old round cancelled before the list is cleared, so results from
	 * the old round are neither counted nor added into this one. isLoading is set after
	 * cancelRunningTasks because that call clears it.
	 */
	private void refreshLatestNews() {
		Log.d(getLocalClassName(), "refreshLatestNews()");
		executedRequests = 0;
		cancelRunningTasks();
		mLatestNews.clear();
		isLoading = true;
		// urls[0] is the events request and urls[1] the notes request; each task tells which it is
		// by comparing its url with urls[0], and requestsCount becomes 2.
		final String[] urls = { String.format(Consts.GET_GROUP_EVENTS_SUFFIX, mGroup.getId()), String.format(Consts.GET_GROUP_NOTES_SUFFIX, mGroup.getId()) };
		requestsCount = urls.length;
		for(final String url : urls) {
			HttpRequestAsyncTask<NewsModel> task = new HttpRequestAsyncTask<NewsModel>(Consts.BASE_URL + url, HttpRequestAsyncTask.RequestType.GET, NewsModel.class) {
				@Override
				protected ApiResponse<NewsModel> doInBackground(List<NameValuePair>... data) {
					ApiResponse<NewsModel> apiResponse = super.doInBackground(data);
					// A missing response or body skips the database write and is returned
					// unchanged.
					if(apiResponse == null || apiResponse.getResponse() == null) return apiResponse;
					DatabaseHelper db = null;
					try {
						db = createDatabaseHelper();
					} catch(NullPointerException ex) {
						ex.printStackTrace();
						return apiResponse;
					}
					if(url.equals(urls[0])) {
						db.setEvents(apiResponse.getResponse().getEvents(), mGroup.getId());
					} else {
						db.setNotes(apiResponse.getResponse().getNotes(), mGroup.getId());
					}
					return apiResponse;
				}
				@Override
				protected void onPostExecute(ApiResponse<NewsModel> response) {
					// processResponse runs first, so the request is counted even when the body is
					// missing and the search wrapper is left as it was.
					processResponse(response);
					if(response == null || response.getResponse() == null) return;
					if(url.equals(urls[0])) {
						mSearchWrapper.setEvents(response.getResponse().getEvents());
					} else {
						mSearchWrapper.setNotes(response.getResponse().getNotes());
					}
				}
			};
			tasks.add(task);
			task.execute();
		}
	}
	
	/**
	 * Counts one finished request and merges its items. Example: events arrive first,
	 * executedRequests becomes 1 and nothing is drawn; notes arrive, it becomes 2, equal to
	 * requestsCount, so loading ends, the list is drawn and one queued notification is handled. A
	 * failed request still counts, after a toast with its error.
	 */
	private void processResponse(ApiResponse<NewsModel> response) {
		executedRequests++;
		if(response.isSuccessful()) {
			processNews(response.getResponse());
		} else {
			Log.d("", response.getHttpError());
			Toast.makeText(GroupInfoActivity.this, response.getHttpError(), Toast.LENGTH_SHORT).show();
		}
		if(executedRequests == requestsCount) {
			isLoading = false;
			Log.d(getLocalClassName(), "refreshLatestNewsCompleted");
			updateLatestNewsLayout();
			handleDelayedNotifications();
		}
	}	
	
	/**
	 * Sorts by the natural order of News, keeps at most three, then reuses the container. Old
	 * children sit at the front, so for each item the first child is removed and the new view
	 * appended. Example: three old children and two items leave old, new, new after the loop; the
	 * trailing loop then removes the remaining old one. Finally search is enabled and the refresh
	 * indicator closed.
	 */
	private void updateLatestNewsLayout() {
        if(mLatestNews == null) return;
		Collections.sort(mLatestNews);
		mLatestNews = mLatestNews.subList(0, mLatestNews.size() <= LATEST_NEWS_COUNT ? mLatestNews.size() : LATEST_NEWS_COUNT);
		int childIndex = 0;
		int childCount = mLatestNewsLL.getChildCount();
		for(News news : mLatestNews) {
			View newsLayout = getLayoutInflater().inflate(R.layout.layout_ll_news, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.vertical_section_margin), 0, 0);
			TextView nameTV = ((TextView)newsLayout.findViewById(R.id.nameTV));
			TextView descTV = (TextView)newsLayout.findViewById(R.id.descriptionTV);
			nameTV.setText(news.getName());
			if(news instanceof Event) {
				((ImageView)newsLayout.findViewById(R.id.eventImg)).setImageResource(R.drawable.event_image_main);
			} else {
				((ImageView)newsLayout.findViewById(R.id.eventImg)).setImageResource(R.drawable.note_image_main);
			}
			descTV.setText(news.getDescription());
			// The tag holds the News, so the click handler reads the id and picks the Event or
			// Note type from the clicked view itself.
			newsLayout.setTag(news);
			newsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent newsIntent = new Intent(GroupInfoActivity.this, ViewNewsItemActivity.class)
											.putExtra(GroupInfoActivity.GROUP_KEY, mGroup)
											.putExtra(GroupInfoActivity.NEWS_ID_KEY, ((News) v.getTag()).getId())
											.putExtra(GroupInfoActivity.NEWS_TYPE_KEY, (v.getTag() instanceof Event ? Consts.NEWS_TYPE.Event.toString() : Consts.NEWS_TYPE.Note.toString()));
					startActivity(newsIntent);
				}
			});
			if(childIndex >= childCount) {
				mLatestNewsLL.addView(newsLayout, params);
			}
			else {
				mLatestNewsLL.removeViewAt(0);
				mLatestNewsLL.addView(newsLayout, params);
			}
			childIndex++;
		}
		
		for(int i = childIndex; i < childCount; i++) {
			mLatestNewsLL.removeViewAt(0);
		}
        
        isSearchEnabled = true;
        mPullToRefreshLayout.setRefreshComplete();
	}
	
	/**
	 * Uses whichever array the response holds; if both are present, the notes array is the one
	 * kept. Only the last three items are added: with 5 items copyOfRange(2, 5) takes indices 2 to
	 * 4, and with 2 items it takes both.
	 */
	private void processNews(NewsModel newsModel) {
		News[] news = null;
		if(newsModel.getEvents() != null) {
			news = newsModel.getEvents();
		}
		
		if(newsModel.getNotes() != null) {
			news = newsModel.getNotes();
		}
		
		if(news != null && news.length > 0) {
			mLatestNews.addAll(Arrays.asList(Arrays.copyOfRange(news, news.length >= LATEST_NEWS_COUNT ? (news.length - LATEST_NEWS_COUNT) : 0, news.length)));
		}
	}
	
	/**
	 * The current user counts as an admin when any admin user's id matches the signed-in user's
	 * id; admins get a fifth entry for group administration. onItemClick dispatches by title
	 * resource, so position in the array does not matter.
	 */
	private void initMenuItems() {
		boolean amIAdmin = false;
		if(mGroup.getAdminUsers() != null && mGroup.getAdminUsers().length > 0) {
			for(User user : mGroup.getAdminUsers()) {
				if(user != null && user.getId() == Settings.getInstance().getUser().getId()) {
					amIAdmin = true;
				}
			}
		}
		
		if(amIAdmin) {
			mMenuItems = new MenuItem[] {
					new MenuItem(R.drawable.ic_menu_home, R.string.menu_home)
					, new MenuItem(R.drawable.ic_menu_me, R.string.menu_me)
					, new MenuItem(R.drawable.ic_menu_admin, R.string.menu_administration_of_this_group)
					, new MenuItem(R.drawable.ic_menu_help, R.string.menu_faq)
					, new MenuItem(R.drawable.ic_menu_about, R.string.menu_about)
			};
		} else {
			mMenuItems = new MenuItem[] {
					new MenuItem(R.drawable.ic_menu_home, R.string.menu_home)
					, new MenuItem(R.drawable.ic_menu_me, R.string.menu_me)
					, new MenuItem(R.drawable.ic_menu_help, R.string.menu_faq)
					, new MenuItem(R.drawable.ic_menu_about, R.string.menu_about)
			};
		}
	}
	
	/**
	 * Opens the web page screen on the terms-of-use page.
	 */
	public void termsOfUseClicked(View v) {
		Intent intent = new Intent(GroupInfoActivity.this, WebPageActivity.class);
    	intent.putExtra(WebPageActivity.WEB_PAGE_KEY, WebPageActivity.PAGE_TERMS_OF_USE);
    	startActivity(intent);
	}
	
	/**
	 * Opens the web page screen on the privacy-policy page.
	 */
	public void privacyPolicyClicked(View v) {
		Intent intent = new Intent(GroupInfoActivity.this, WebPageActivity.class);
    	intent.putExtra(WebPageActivity.WEB_PAGE_KEY, WebPageActivity.PAGE_PRIVACY_POLICY);
    	startActivity(intent);
	}

	/**
	 * Every target receives the search wrapper. The profile and administration entries start for a
	 * result and return, skipping the final startActivity; home brings back an existing
	 * HomeTabActivity and clears the activities above it.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MenuItem item = ((MenuAdapter)parent.getAdapter()).getItem(position);
		Intent intent = new Intent();
		intent.putExtra(GroupSearchableActivityBase.SEARCH_WRAPPER_KEY, mSearchWrapper);
		switch (item.getTitleResource()) {
		case R.string.menu_home:
			intent.setClass(GroupInfoActivity.this, HomeTabActivity.class);		
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case R.string.menu_me:
			Intent myProfileIntent = intent
										.putExtra(GroupInfoActivity.GROUP_KEY, mGroup)
										.setClass(GroupInfoActivity.this, UserProfileActivity.class);
			startActivityForResult(myProfileIntent, REQUEST_CODE_MY_PROFILE);
			return;
		case R.string.menu_administration_of_this_group:
			intent.setClass(this, AdministrationActivity.class);
			intent.putExtra(GroupInfoActivity.GROUP_KEY, mGroup);
			startActivityForResult(intent, REQUEST_CODE_ADMINISTRATION);
			return;
		case R.string.menu_about:
			intent.setClass(this, AboutActivity.class);
			break;
		case R.string.menu_faq:
			intent.setClass(GroupInfoActivity.this, WebPageActivity.class);
			intent.putExtra(WebPageActivity.WEB_PAGE_KEY, WebPageActivity.PAGE_FAQ);
			break;
		default:
			break;
		}
		startActivity(intent);
	}

	/**
	 * Pairs a drawable and a string resource for one drawer row; the string resource also serves
	 * as the row's identifier in onItemClick.
	 */
	private static class MenuItem {
		
		private int drawableResource;
		private int titleResource;
		
		public int getDrawableResource() {
			return drawableResource;
		}
		public int getTitleResource() {
			return titleResource;
		}
		
		public MenuItem(int drawableResource, int titleResource) {
			this.drawableResource = drawableResource;
			this.titleResource = titleResource;
		}
	}
	
	/**
	 * Adapter over a fixed MenuItem array; each row is a freshly inflated TextView with the icon
	 * drawn at its left, and getCount is zero for a null array.
	 */
	private static class MenuAdapter extends BaseAdapter {
		
		private MenuItem[] mMenuItems;
		private LayoutInflater mInflater;
		
		public MenuAdapter(MenuItem[] menuItems, Context context) {
			this.mMenuItems = menuItems;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mMenuItems == null ? 0 : mMenuItems.length;
		}

		@Override
		public MenuItem getItem(int position) {
			return mMenuItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = (TextView)mInflater.inflate(R.layout.layout_group_info_menu_item, parent, false);
			textView.setText(mMenuItems[position].getTitleResource());
			textView.setCompoundDrawablesWithIntrinsicBounds(mMenuItems[position].getDrawableResource(), 0, 0, 0);
			return textView;
		}
	}
	
	/**
	 * Only accepted results carrying data change the group. This runs before onResume, which then
	 * redraws the photo from the updated group.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == REQUEST_CODE_MY_PROFILE && data != null) {
				// The returned group replaces the current one, and the title is rebuilt with the
				// nickname rule from onCreate.
				mGroup = (Group)data.getSerializableExtra(GROUP_KEY);
				mSearchWrapper.setGroup(mGroup);
				String groupName = null;
				if(mGroup.getSettings() != null) {
					groupName = mGroup.getSettings().getNickname();
				}
				
				if(groupName == null || groupName.trim().equals("")) {
					groupName = mGroup.getName();	
				}
				
				setTitle(groupName);
			} else if(requestCode == REQUEST_CODE_ADMINISTRATION && data != null) {
				// From administration, the name and description texts are refreshed while the
				// title is left as it was.
				mGroup = (Group)data.getSerializableExtra(GROUP_KEY);
				((TextView)findViewById(R.id.aboutGroupTitle)).setText(mGroup.getName());
				((TextView)findViewById(R.id.aboutGroupDescription)).setText(mGroup.getAbout());
				mSearchWrapper.setGroup(mGroup);
			}
		}
	}
	
	/**
	 * Opens the full photo only when the group has a non-empty photo URL.
	 */
	public void zoomClicked(View v) {
		if(mGroup.getPhoto() != null && !mGroup.getPhoto().equals("")) {
			Intent intent = new Intent(GroupInfoActivity.this, ViewPhotoActivity.class)
								.putExtra(ViewPhotoActivity.PHOTO_URL_KEY, mGroup.getPhoto());
			startActivity(intent);
		}
	}
	
	/**
	 * Cancels the news round before leaving so its results are not processed; every tab gets the
	 * search wrapper, and every tab except home also gets the group.
	 */
	public void tabClicked(View v) {
		cancelRunningTasks();
		Intent tabIntent = new Intent()
									.putExtra(GroupSearchableActivityBase.SEARCH_WRAPPER_KEY, mSearchWrapper);
		switch (v.getId()) {	
			case R.id.inviteTab:
				tabIntent.setClass(GroupInfoActivity.this, InviteActivity.class)
				.putExtra(GROUP_KEY, mGroup);
				break;
			case R.id.homeTab:
				tabIntent.setClass(GroupInfoActivity.this, HomeTabActivity.class);
				tabIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
			case R.id.membersTab:
				tabIntent.setClass(GroupInfoActivity.this, MembersActivity.class)
							.putExtra(GROUP_KEY, mGroup);
				break;
			case R.id.eventsTab:
				tabIntent.putExtra(GROUP_KEY, mGroup)
							.setClass(GroupInfoActivity.this, EventsActivity.class);
				break;
			case R.id.notesTab:
				tabIntent.setClass(GroupInfoActivity.this, NotesActivity.class)
						.putExtra(GROUP_KEY, mGroup);
				break;
			default:
				break;
		}		
		startActivity(tabIntent);		
	}
	
	/**
	 * The members task is cancelled separately because cancelRunningTasks does not cover it; both
	 * manager listeners are removed here.
	 */
	@Override
	protected void onDestroy() {	
		if(mMembersTask != null) {
			mMembersTask.cancel(true);
		}
		cancelRunningTasks();
		QGroupsNotificationManager.getInstance().removeNotificationListener(this);	
		BadgesManager.getInstance().removeBadgesFetchListener(this);
		super.onDestroy();
	}
	
	/**
	 * A new intent to the running instance only shows the indicator and refreshes badges; search
	 * stays off until the next news drawing.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        isSearchEnabled = false;
		mPullToRefreshLayout.setRefreshing(true);
		BadgesManager.getInstance().refreshBadges();
	}

	/**
	 * Notifications for other groups are ignored. During a load the notification only waits in the
	 * queue; when idle it is queued and handled at once.
	 */
	@Override
	public void onNotificationReceived(QGroupNotificationObject notification) {
		if(notification != null && notification.getGroupId() == mGroup.getId()) {
			addDelayedNotification(notification);
			if(!isLoading) {	
				handleDelayedNotifications();
			}
		}
	}
	
	/**
	 * A notification equal to one already queued, or with the same raw message, is dropped.
	 */
	private void addDelayedNotification(QGroupNotificationObject notificationObject) {
		if(notificationObject != null && notificationObject.getGroupId() == mGroup.getId()) {
			if(mNotificationList.size() > 0) {
				for(QGroupNotificationObject n : mNotificationList) {
					if(n.equals(notificationObject) || n.getRawMessage().equals(notificationObject.getRawMessage())) {
						return;
					}
				}
			}
			mNotificationList.add(notificationObject);
		}
	}
	
	@Override
	public void onBadgesFetchStarted() {
		
	}
	
	@Override
	public void onBadgesFetchPreFinished(Badge[] badges, boolean status) {

	}
	
	/**
	 * The indicator is closed here only when no members or news load is running, because
	 * updateLatestNewsLayout closes it when such a load ends.
	 */
	@Override
	public void onBadgesFetchFinished(Badge[] badges, boolean status) {
        Log.d(getLocalClassName(), "onBadgesFetchFinished");
		if(status) {
			updateBadges();
		} 
		
		if(!isLoading) {
			mPullToRefreshLayout.setRefreshComplete();
		}
	}
	
	@Override
	public void onBadgeUpdated(Badge badge) {
		if(badge.getGroupID() == mGroup.getId()) {
			updateBadges();
		}
	}
}
