/*
 * Runs CalendarUtils.syncEvent off the main thread for each event passed to execute, all into the
 * calendar given to the constructor. The calendar event ids that syncEvent returns are discarded,
 * and the task yields no result.
 */
package com.sylazo.mobile.android.qgroups.database;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import com.sylazo.mobile.android.qgroups.models.Event;

public class SyncEventAsyncTask extends AsyncTask<Event, Void, Void>
{
	private ContentResolver mContentResolver;
	private Context mContext;
	private CalendarObject mCalendarObject;

	public SyncEventAsyncTask(ContentResolver contentResolver, Context context, CalendarObject calendar)
	{
		mContentResolver = contentResolver;
		mContext = context;
		mCalendarObject = calendar;
	}

	@Override
	protected Void doInBackground(Event... events)
	{
		for (Event event : events)
		{
			// After the first call getInstance returns the same shared instance, so this loop call
			// creates nothing new.
			CalendarUtils calendarUtils = CalendarUtils.getInstance(mContentResolver, mContext);
			calendarUtils.syncEvent(event, mCalendarObject.getId());
		}
		return null;
	}
}
