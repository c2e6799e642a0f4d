/*
 * Month calendar view of the group's events. A Caldroid calendar marks each day that has events
 * with a green border, and tapping a day fills the list below it with that day's occurrences,
 * taken from EventsActivity. Row checkboxes write directly into the activity's Event clones, which
 * its syncClicked reads and its resetSelectedEvents clears. Markings are redrawn when the view is
 * created, on resume and in onFetchComplete; refresh and onResume also clear the selected day and
 * empty the list.
 */
package com.sylazo.mobile.android.qgroups;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sylazo.mobile.android.qgroups.models.Event;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.SortedMap;

public class EventsCalendarViewFragment extends Fragment implements EventsActivity.EventsFetchedListener
{
	/**
	 * Holds the events of a single day; refresh turns null into an empty array.
	 */
	static class EventsListViewAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private Event[] events = new Event[0];

		public void refresh(Event[] events)
		{
			this.events = events == null ? new Event[0] : events;
			notifyDataSetChanged();
		}

		public EventsListViewAdapter(LayoutInflater inflater)
		{
			this.inflater = inflater;
		}

		@Override
		public int getCount()
		{
			return events.length;
		}

		@Override
		public Object getItem(int position)
		{
			return events[position];
		}

		/**
		 * The item id is the event id, which the click listener forwards as SELECTED_NEWS_ID; all
		 * clones of one event share it.
		 */
		@Override
		public long getItemId(int position)
		{
			return events[position].getId();
		}

		static class ViewHolder
		{
			CheckBox checkbox;
			TextView text;
			View dot;
		}

		/**
		 * One shared listener serves every row by reading its Event from the checkbox tag set in
		 * getView.
		 */
		private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				((Event) buttonView.getTag()).setChecked(isChecked);
				notifyDataSetChanged();
			}
		};

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			ViewHolder holder;
			if (view == null)
			{
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.layout_lv_event, parent, false);
				holder.text = (TextView) view.findViewById(R.id.eventTitleTV);
				holder.checkbox = (CheckBox) view.findViewById(R.id.eventCheckbox);
				holder.checkbox.setOnCheckedChangeListener(checkedChangeListener);
				holder.dot = view.findViewById(R.id.dot);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}

			// The tag is set before rebinding. The listener is detached while setChecked restores
			// the stored state, because otherwise it would fire and call notifyDataSetChanged
			// while the rows are being bound.
			holder.checkbox.setTag(events[position]);
			holder.text.setText(events[position].getName());
			holder.checkbox.setOnCheckedChangeListener(null);
			holder.checkbox.setChecked(events[position].isChecked());
			holder.checkbox.setOnCheckedChangeListener(checkedChangeListener);
			
			if(events[position].getStatus() == 0)
			{
				// INVISIBLE keeps the dot's space, so titles stay aligned whether or not the dot
				// shows.
				holder.dot.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.dot.setVisibility(View.VISIBLE);
			}
			
			return view;
		}
	}
	
	private CaldroidFragment caldroidFragment;
	private ListView mEventsDayLV;
	private EventsListViewAdapter mEventsDayLVAdapter;

	public EventsCalendarViewFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_events_calendar_view, null);
		mEventsDayLV = (ListView) view.findViewById(R.id.eventsDayLV);
		mEventsDayLVAdapter = new EventsListViewAdapter(getLayoutInflater(savedInstanceState));
		mEventsDayLV.setAdapter(mEventsDayLVAdapter);
		mEventsDayLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				EventsActivity activity = ((EventsActivity) getActivity());
				Intent intent = new Intent(getActivity(), ViewNoteEventFragmentActivity.class);
				intent.putExtra("group_key", activity.getGroup());
				intent.putExtra("news_list_key", activity.getSwipeEvents());
				// The long item id is narrowed to int for the detail screen, which also receives
				// the raw event list from getSwipeEvents.
				intent.putExtra(ViewNoteEventFragmentActivity.SELECTED_NEWS_ID, (int) id);
				intent.putExtra("news_type", Consts.NEWS_TYPE.Event.toString());
				intent.putExtra(GroupInfoActivity.SEARCH_WRAPPER_KEY, activity.getSearchWrapper());
				startActivity(intent);

			}
		});
		caldroidFragment = new CaldroidFragment();

		// Setup arguments
		Calendar cal = Calendar.getInstance();
		Bundle args = new Bundle();
		// Calendar.MONTH counts from 0, so one is added to pass 1 for January.
		args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
		args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
		caldroidFragment.setArguments(args);

		caldroidFragment.setCaldroidListener(new CaldroidListener()
		{
			@Override
			public void onSelectDate(Date date, View view)
			{
				// Each tap replaces the list with that day's clones; a day without events empties
				// it.
				Event[] currentEvents = ((EventsActivity) getActivity()).getEventsByDate(date);
				mEventsDayLVAdapter.refresh(currentEvents);
			}
		});

		FragmentTransaction t = getChildFragmentManager().beginTransaction();
		t.replace(R.id.calendarContainer, caldroidFragment);
		t.commit();
		
		// Marks the days fetched before this fragment existed, because it becomes a listener only
		// after monthViewClicked creates it.
		if (((EventsActivity) getActivity()).getGroupedEvents() != null && ((EventsActivity) getActivity()).getGroupedEvents().keySet() != null)
		{
			for (Date key : ((EventsActivity) getActivity()).getGroupedEvents().keySet())
			{
				caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.drawable.green_border), key);
			}
		}
		
		caldroidFragment.refreshView();

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (((EventsActivity) getActivity()).getGroupedEvents() != null && ((EventsActivity) getActivity()).getGroupedEvents().keySet() != null)
		{
			for (Date key : ((EventsActivity) getActivity()).getGroupedEvents().keySet())
			{
				caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.drawable.green_border), key);
			}
		}
		// Each resume clears the day selection and the list, so they never show clones from an
		// older fetch.
		caldroidFragment.clearSelectedDates();
		caldroidFragment.refreshView();
		mEventsDayLVAdapter.refresh(new Event[0]);
	}

	@Override
	public void onFetchComplete(SortedMap<Date, ArrayList<Event>> events, Event[] rawEvents)
	{	
		// Marks every day key of the new map and redraws; this relies on caldroidFragment having
		// been created in onCreateView.
		for (Date key : events.keySet())
		{
			caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.drawable.green_border), key);
		}
		caldroidFragment.refreshView();
	}
	
	/**
	 * monthViewClicked calls this right after committing its transaction; the null check covers a
	 * view that has not yet been created.
	 */
	public void refresh()
	{
		if (caldroidFragment != null)
		{
			caldroidFragment.clearSelectedDates();
			caldroidFragment.refreshView();
			mEventsDayLVAdapter.refresh(new Event[0]);
		}
	}
}
