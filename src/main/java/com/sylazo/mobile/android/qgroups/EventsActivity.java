/*
 * Shows one group's events, reloaded from the server on every resume, in a list fragment or in a
 * calendar fragment that is created the first time the user switches to it. fetchEvents downloads
 * the events and stores them through a per-user database helper on the task's background thread.
 * It then expands them on a plain thread into per-day clones (processEvents) and passes the
 * grouped map and flat array to each registered EventsFetchedListener on the UI thread. Push
 * notifications for this group are queued while a fetch runs, and each queued one starts a fresh
 * fetch after the previous one ends. Checked events can be copied into a device calendar the user
 * picks.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.database.CalendarObject;
import com.sylazo.mobile.android.qgroups.database.CalendarUtils;
import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.database.SyncEventAsyncTask;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Event;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.NewsModel;
import com.sylazo.mobile.android.qgroups.models.SearchWrapper;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.OnNotificationReceivedListener;
import com.sylazo.mobile.android.qgroups.utils.QGroupNotificationObject;
import com.sylazo.mobile.android.qgroups.utils.QGroupsNotificationManager;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.NameValuePair;

public class EventsActivity extends GroupSearchableFragmentActivityBase implements OnNotificationReceivedListener
{
	private ProgressDialog mProgressDialog;
	private ProgressDialog mSyncDialog;
	private ArrayList<Event> mSwipeEvents;
	private Group mGroup;
	/**
	 * Written by processEvents on a worker thread and read by the UI thread and the fragments;
	 * volatile makes each newly published reference visible to them. Both stay null until the
	 * first fetch completes.
	 */
	private volatile Event[] mEvents;
	private volatile SortedMap<Date, ArrayList<Event>> mGroupedEvents;
	private EventsListViewFragment mListFragment;
	private EventsCalendarViewFragment mCalendarFragment;
	private FragmentManager mFragmentManager;
	/**
	 * Called after each successful fetch. The list fragment is added in onCreate; the calendar
	 * fragment is added only when monthViewClicked first creates it.
	 */
	private List<EventsFetchedListener> listeners = new ArrayList<EventsActivity.EventsFetchedListener>();
	/**
	 * Notifications for this group that wait for the running fetch to end; addDelayedNotification
	 * drops duplicates.
	 */
	private ArrayList<QGroupNotificationObject> mNotificationList = new ArrayList<QGroupNotificationObject>();
	/**
	 * Set by fetchEvents and cleared when its result is delivered or has failed; while it is true,
	 * onNotificationReceived only queues.
	 */
	private boolean isLoading;

	public interface EventsFetchedListener
	{
		public void onFetchComplete(SortedMap<Date, ArrayList<Event>> groupedEvents, Event[] allEvents);
	}

	/**
	 * The database file name joins the user's first name and id, so each user has a separate
	 * database. If Settings has no user, the chained calls throw NullPointerException, which
	 * doInBackground catches so that the events are not stored.
	 */
	private DatabaseHelper createDatabaseHelper()
	{
		String dbName = Settings.getInstance().getUser().getFirstName()+ Settings.getInstance().getUser().getId()+ ".db";
		Log.i(getLocalClassName(), "onCreate Initializing databasehelper for: " + dbName);
		return new DatabaseHelper(getApplicationContext(), dbName);
	}

	/**
	 * Takes only the oldest queued notification. The fetch it starts calls this method again when
	 * it finishes, so the queue drains one fetch at a time. An empty queue does nothing.
	 */
	private void handleDelayedNotifications()
	{
		Log.d("EventsActivity", "handleDelayedNotifications");
		if (mNotificationList != null && mNotificationList.size() > 0)
		{
			QGroupNotificationObject notification = mNotificationList.get(0);
			mNotificationList.remove(0);
			handleNotification(notification);
		}
		else
		{
			Log.d("EventsActivity", "mNotificationList is null or is EMPTY");
		}
	}

	/**
	 * The notification's content is only logged; any notification for the group reloads all
	 * events.
	 */
	private void handleNotification(QGroupNotificationObject notification)
	{
		Log.d("EventsActivity", "handleNotification: " + notification.getRawMessage());
		fetchEvents();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mNotificationList.clear();
		isLoading = false;

		setContentView(R.layout.activity_events);
		mSyncDialog = new ProgressDialog(this);
		mSyncDialog.setCancelable(false);
		mSyncDialog.setMessage("Syncing Event...");
		mFragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();	

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Loading...");
		// The caller must put the group under "group_key"; without it mGroup is null and the next
		// line throws.
		mGroup = (Group) getIntent().getSerializableExtra("group_key");
		String nickname = null;
		if (mGroup.getSettings() != null)
		{
			nickname = mGroup.getSettings().getNickname();
		}

		// The title prefers the nickname from the group's settings and falls back to the group
		// name when the nickname is missing or blank.
		if (nickname == null || nickname.trim().equals(""))
		{
			nickname = mGroup.getName();
		}
		setTitle(nickname);

		mListFragment = new EventsListViewFragment();
		fragmentTransaction.add(R.id.fragmentContainer, mListFragment);	
			
		fragmentTransaction.commit();
		
		listeners.add(mListFragment);
	}

	public ArrayList<Event> getSwipeEvents()
	{
		return mSwipeEvents;
	}

	protected void fetchEvents()
	{
		Log.d("EventsActivity", "fetchEvents");
		isLoading = true;
		// The URL suffix is a format string filled in with the group id.
		HttpRequestAsyncTask<NewsModel> task = new HttpRequestAsyncTask<NewsModel>(String.format(Consts.BASE_URL + Consts.GET_GROUP_EVENTS_SUFFIX, mGroup.getId()), HttpRequestAsyncTask.RequestType.GET, NewsModel.class)
		{
			
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				if (mProgressDialog != null)
				{
					mProgressDialog.show();
				}
			}
			
			@Override
			protected ApiResponse<NewsModel> doInBackground(List<NameValuePair>... params)
			{
				// Runs off the UI thread, so the database write below does not block the screen; a
				// failed response skips storing.
				ApiResponse<NewsModel> response = super.doInBackground(params);
				if (response.isSuccessful())
				{
					DatabaseHelper dbHelper = null;
					try
					{
						dbHelper = createDatabaseHelper();
					}
					catch (NullPointerException e)
					{
						e.printStackTrace();
						return response;
					}

					dbHelper.setEvents(response.getResponse().getEvents(), mGroup.getId());

				}
				return response;
			}
			
			@Override
			protected void onPostExecute(final ApiResponse<NewsModel> result)
			{
				if (result.isSuccessful())
				{
					// Keeps one raw event per server entry in server order, unlike mEvents, which
					// holds per-day clones; it is handed to the detail screen.
					mSwipeEvents = new ArrayList<Event>();
					if (result.getResponse().getEvents() != null)
					{
						for (int i = 0; i < result.getResponse().getEvents().length; i++)
							mSwipeEvents.add(result.getResponse().getEvents()[i]);
					}
					
					// processEvents may create many clones, so it runs on its own thread, and the
					// listeners are then called back on the UI thread.
					new Thread(new Runnable()
					{
						@Override
						public void run() 
						{					
							processEvents(result.getResponse().getEvents());				
							
							runOnUiThread(new Runnable() 
							{
								public void run() 						
								{
									for (EventsFetchedListener listener : listeners)
									{
										listener.onFetchComplete(mGroupedEvents, mEvents);
									}
									isLoading = false;
									// The dialog is dismissed before the queued notification is
									// handled, so a fetch that it starts keeps its own dialog.
									mProgressDialog.dismiss();
									handleDelayedNotifications();
								}
							});															
						}
					}).start();									
				}
				else
				{
					// The queue is drained on failure too, so a pending notification retries the
					// fetch.
					Log.e("", result.getHttpError());
					isLoading = false;
					mProgressDialog.dismiss();
					handleDelayedNotifications();
					Toast.makeText(EventsActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Every resume refetches, including the resume after returning from the edit or detail
		// screens.
		fetchEvents();

		QGroupsNotificationManager.getInstance().addNotificationListener(this);
	}

	/**
	 * Rebuilds mGroupedEvents and mEvents from scratch on each fetch. A null array leaves an empty
	 * map and an empty mEvents. The map is built apart and published only when complete, so the UI
	 * thread and an overlapping fetch never see it while it is filled. Each occurrence is a clone
	 * whose header date is its day, so one event spanning three days appears as three entries.
	 */
	private void processEvents(Event[] events)
	{	
		SortedMap<Date, ArrayList<Event>> groupedEvents = new TreeMap<Date, ArrayList<Event>>(Utils.generateDateComparator());

		if (events != null)
		{
			int step = 0;
			long time;
			long endTime;
			Date date;
			Event newEvent;
			ArrayList<Event> clonedEvents;
			for (Event event : events)
			{
				if (event == null)
				{
					continue;
				}
				// Both ends are cut to whole days by Utils.trimDate, so the map keys are day
				// dates.
				time = Utils.trimDate(event.getDate());
				endTime = Utils.trimDate(event.getEndDate());
				// A non-recurring event gets one clone per day from its start to its end; for
				// example, a start on day D and an end on D+2 gives keys D, D+1 and D+2.
				step = 24 * 60 * 60 * 1000; // one day in milliseconds
				Log.d("event is recurring", String.valueOf(event.getRecurring()));
				// Any recurrence other than "never" replaces the step with
				// Utils.getStepForRecurring and the end with the recurrence end.
				if (event.getRecurring() != null && !event.getRecurring().equals("never"))
				{
					step = Utils.getStepForRecurring(event.getRecurring());
					endTime = Utils.trimDate(event.getRecurringEnd());
				}
				// An end earlier than the start still produces one occurrence, on the start day.
				if (endTime < time)
				{
					endTime = time;
				}
				clonedEvents = new ArrayList<Event>();
				while (time <= endTime)
				{
					date = new Date(time);
					if (!groupedEvents.containsKey(date))
					{
						groupedEvents.put(date, new ArrayList<Event>());
					}
					try
					{
						// Each occurrence is its own clone, so the checked flag and the header
						// date are kept per day.
						newEvent = ((Event) event.clone()).setHeaderDate(date);
						clonedEvents.add(newEvent);
						groupedEvents.get(date).add(newEvent);
					}
					catch (CloneNotSupportedException e)
					{
					}

					time += step;
				}

				// Every occurrence of a multi-day or recurring event gets the same array of all
				// its occurrences; a single occurrence gets no siblings.
				if (clonedEvents.size() > 1)
				{
					Event[] clonedEventsArray = clonedEvents.toArray(new Event[clonedEvents.size()]);
					for (Event clonedEvent : clonedEvents)
					{
						clonedEvent.setSiblings(clonedEventsArray);
					}
				}

			}

			// Walking the sorted keys makes mEvents ordered by day, in the order given by the
			// map's comparator.
			List<Event> eventsAL = new ArrayList<Event>();
			for (Date key : groupedEvents.keySet())
			{
				eventsAL.addAll(groupedEvents.get(key));
			}
			mEvents = eventsAL.toArray(new Event[eventsAL.size()]);
		}
		else
		{
			mEvents = new Event[0];
		}
		mGroupedEvents = groupedEvents;
	}

	public void listViewClicked(View v)
	{
		// Checks are cleared on every switch of view, so a selection never carries over from one
		// view to the other.
		resetSelectedEvents();
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.hide(mCalendarFragment).show(mListFragment);
		transaction.commit();
		mListFragment.refresh();
		findViewById(R.id.listViewTab).setVisibility(View.GONE);
		findViewById(R.id.monthViewTab).setVisibility(View.VISIBLE);
	}

	/**
	 * Clears the checked flag on every current clone, which is what syncClicked reads.
	 */
	public void resetSelectedEvents()
	{
		if (mEvents != null)
		{
			for (Event event : mEvents)
			{
				event.setChecked(false);
			}
		}
	}

	public void monthViewClicked(View v)
	{
		resetSelectedEvents();
		// The calendar fragment is created and registered on the first switch only; after that it
		// is only shown again.
		if (mCalendarFragment == null)
		{
			mCalendarFragment = new EventsCalendarViewFragment();

			mFragmentManager.beginTransaction().add(R.id.fragmentContainer, mCalendarFragment).commit();
			listeners.add(mCalendarFragment);
		}
		FragmentTransaction transaction = mFragmentManager.beginTransaction();	
		transaction.hide(mListFragment).show(mCalendarFragment);		
		transaction.commit();
		mCalendarFragment.refresh();
		findViewById(R.id.listViewTab).setVisibility(View.VISIBLE);
		findViewById(R.id.monthViewTab).setVisibility(View.GONE);
	}

	public void addEventClicked(View v)
	{
		Intent intent = new Intent(EventsActivity.this, EditEventActivity.class);
		intent.putExtra("group_key", mGroup);
		startActivity(intent);
	}

	/**
	 * A null or empty list shows a toast. Otherwise the single-choice dialog lists the calendars
	 * by name, and the tapped index maps straight back through calendars.get(which).
	 */
	private void calendarsCallback(final ArrayList<Event> checkedEvents, final ArrayList<CalendarObject> calendars)
	{
		if (calendars == null || calendars.isEmpty())
		{
			Toast.makeText(this, "You don't have a calendar. Please create a calendar befor syncing", Toast.LENGTH_SHORT).show();
		}
		else
		{
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(EventsActivity.this);
			builderSingle.setTitle("Select Calendar");
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(EventsActivity.this, android.R.layout.select_dialog_singlechoice);
			for (CalendarObject calendar : calendars)
			{
				arrayAdapter.add(calendar.getName());
			}
			builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					performSync(checkedEvents, calendars.get(which));
				}
			});
			builderSingle.show();
		}
	}

	/**
	 * mSyncDialog is shared with calendar loading; it keeps the "Syncing..." message set in
	 * syncClicked.
	 */
	private void performSync(final ArrayList<Event> checkedEvents, CalendarObject calendar)
	{
		new SyncEventAsyncTask(getContentResolver(), getBaseContext(), calendar)
		{
			@Override
			protected void onPreExecute()
			{
				mSyncDialog.show();
			}

			@Override
			protected void onPostExecute(Void result)
			{
				if (mSyncDialog != null)
				{
					mSyncDialog.dismiss();
				}
				Toast.makeText(EventsActivity.this, "Sync completed", Toast.LENGTH_SHORT).show();
			}
		}.execute(checkedEvents.toArray(new Event[checkedEvents.size()]));
	}

	public void syncClicked(View v)
	{
		final ArrayList<Event> checkedEvents = new ArrayList<Event>();
		Set<Integer> alreadySync = new HashSet<>();
		// Clones of a recurring event share its id. Checking several days of the same event syncs
		// it once.
		// mEvents stays null until the first fetch has completed; nothing is selected then.
		for (Event event : mEvents == null ? new Event[0] : mEvents)
		{
			if (event.isChecked() && !alreadySync.contains(event.getId()))
			{
				checkedEvents.add(event);
				alreadySync.add(event.getId());
			}
		}
		Log.d("checkedEvents", checkedEvents.size() + "");
		if (checkedEvents.size() == 0)
		{
			Toast.makeText(EventsActivity.this, getString(R.string.no_events_selected), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Calendars are read through the content resolver off the UI thread.
			new AsyncTask<Void, Void, ArrayList<CalendarObject>>()
			{
				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
				
					mSyncDialog.setMessage("Loading Calendars...");
					mSyncDialog.show();
				}
				
				@Override
				protected void onPostExecute(ArrayList<CalendarObject> result)
				{
					super.onPostExecute(result);
					if(mSyncDialog != null)
					{
						// The message is reset before dismissing because performSync shows the
						// same dialog again without setting one.
						mSyncDialog.setMessage("Syncing...");
						mSyncDialog.dismiss();
					}
					calendarsCallback(checkedEvents, result);
				}
				@Override
				protected ArrayList<CalendarObject> doInBackground(Void... params)
				{
					return CalendarUtils.getInstance(getContentResolver(), getBaseContext()).getCalendars();
				}
			}.execute();

		}

	}

	public Event[] getEvents()
	{
		return mEvents;
	}

	public SortedMap<Date, ArrayList<Event>> getGroupedEvents()
	{
		return mGroupedEvents;
	}

	/**
	 * Looks up the exact key, so the date should be trimmed the same way processEvents trims it.
	 * An unknown date, or no completed fetch yet, yields an empty array.
	 */
	public Event[] getEventsByDate(Date date)
	{
		// Read once: a fetch may publish a new map between these calls.
		SortedMap<Date, ArrayList<Event>> groupedEvents = mGroupedEvents;
		return groupedEvents != null && groupedEvents.containsKey(date) ? groupedEvents.get(date).toArray(new Event[groupedEvents.get(date).size()]) : new Event[0];
	}

	public Group getGroup()
	{
		return mGroup;
	}

	public SearchWrapper getSearchWrapper()
	{
		return mSearchWrapper;
	}
	
	@Override
	public void onNotificationReceived(QGroupNotificationObject notification)
	{
		// Only notifications whose group id equals this group's id are handled; others are
		// ignored.
		if(notification != null && notification.getGroupId() == mGroup.getId())
		{
			addDelayedNotification(notification);
			
			if(!isLoading){
				Log.d("EventsActivity", "NOT loading, handle delayed Notifications");
				handleDelayedNotifications();
			}
		}		
	}
	
	/**
	 * A notification equal to a queued one, or with the same raw message, is dropped, so repeated
	 * pushes during one fetch cause a single refetch.
	 */
	private void addDelayedNotification(QGroupNotificationObject notification)
	{
		Log.d("EventsActivity", "addDelayedNotification");
		if(notification != null && (notification.getGroupId() == mGroup.getId()))
		{
			if(mNotificationList.size() > 0)
			{
				for(QGroupNotificationObject o : mNotificationList)
				{
					if(o.equals(notification) || o.getRawMessage().equals(notification.getRawMessage()))
					{
						return;					
					}
				}
			}
			mNotificationList.add(notification);
		}
		else
		{
			Log.d("EventsActivity", "addDelayedNotification notif is null or NOT the right grup");
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// The listener added in onResume is removed only here.
		QGroupsNotificationManager.getInstance().removeNotificationListener(this);
		super.onDestroy();
	}
	
}
