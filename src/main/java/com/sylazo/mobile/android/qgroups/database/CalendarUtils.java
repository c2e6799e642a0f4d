/*
 * Copies QGroups events into the device calendar through the calendar content provider. syncEvent
 * looks up the stored mapping through CalendarEventContract's helper and builds the event's column
 * values. It then inserts a new calendar event and records its id, or it updates the mapped event
 * if the provider still has it. getCalendars lists the device calendars that can serve as the
 * target. getInstance hands out one shared instance, which keeps the resolver and context from its
 * first call.
 */
package com.sylazo.mobile.android.qgroups.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.sylazo.mobile.android.qgroups.models.Event;
import com.sylazo.mobile.android.qgroups.utils.Utils;

import java.util.ArrayList;
import java.util.TimeZone;

public class CalendarUtils
{
	private static CalendarUtils instance;
	
	/**
	 * Lazy singleton: only the first call's resolver and context are used, and later calls ignore
	 * their arguments.
	 */
	public static CalendarUtils getInstance(ContentResolver cr, Context context)
	{
		if (instance == null)
		{
			instance = new CalendarUtils(cr, context);
		}
		return instance;
	}

	private ContentResolver mCR;

	private CalendarEventContract.CalendarEventDbHelper mDbHelper;
	
	public CalendarUtils(ContentResolver cr, Context context)
	{
		mCR = cr;
		mDbHelper = new CalendarEventContract().new CalendarEventDbHelper(context);
	}
	// Projection array. Creating indices for this array instead of doing
	// dynamic lookups improves performance.
	public static final String[] CALENDAR_PROJECTION = new String[]
	{ Calendars._ID, // 0
			Calendars.NAME, // 1
			Calendars.ACCOUNT_NAME // 2
	};

	// The indices for the projection array above.
	private static final int PROJECTION_ID_INDEX = 0;

	private static final int PROJECTION_NAME_INDEX = 1;

	private static final int PROJECTION_ACCOUNT_NAME = 2;

	/**
	 * checkAndroidEvent only counts the matching rows, so ORIGINAL_ID is fetched but never read.
	 */
	public static final String[] EVENT_PROJECTION = new String[]
	{ Events._ID, // 0
			Events.ORIGINAL_ID };

	/**
	 * moveToFirst followed by do-while reads the first row before advancing, so the count check
	 * keeps an empty cursor from being read; with no calendars the list comes back empty.
	 */
	public ArrayList<CalendarObject> getCalendars()
	{
		ArrayList<CalendarObject> result = new ArrayList<CalendarObject>();
		Cursor cursor = mCR.query(Calendars.CONTENT_URI, CALENDAR_PROJECTION, null, null, null);
		if (cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			String calendarName, calendarAccountName;

			long id;

			do
			{
				id = cursor.getLong(PROJECTION_ID_INDEX);
				calendarName = cursor.getString(PROJECTION_NAME_INDEX);
				calendarAccountName = cursor.getString(PROJECTION_ACCOUNT_NAME);
				result.add(new CalendarObject(id, calendarName, calendarAccountName));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

	/**
	 * True only when the provider still holds an event with this id, so a calendar entry removed
	 * outside the app is inserted again instead of being updated.
	 */
	private boolean checkAndroidEvent(long eventId)
	{
		String selection = "(" + Events._ID + " = ?)";
		String[] selectionArgs = new String[]
		{ String.valueOf(eventId) };
		Cursor cursor = mCR.query(Events.CONTENT_URI, EVENT_PROJECTION, selection, selectionArgs, null);
		if (cursor.getCount() != 0)
		{
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Returns the Android event id used, either the newly inserted one or the existing mapped one;
	 * e.getId() is the key into the local mapping table.
	 */
	public long syncEvent(Event e, long calendarId)
	{
		Long androidEventId = mDbHelper.getAndroidIdForQGroupId(e.getId());
		
		ContentValues cvs = new ContentValues();
		
		cvs.put(Events.DTSTART, e.getDate().getTime());
		// The check ignores case, so "Never" also counts as a one-off event; one-off events use
		// DTEND and null out DURATION, RRULE and RDATE, so an event turned back into a one-off
		// keeps no old rule when it is updated.
		if (e.getRecurring().toLowerCase().equals("never"))
		{
			cvs.put(Events.DTEND, e.getEndDate().getTime());
			cvs.putNull(Events.DURATION);
			cvs.putNull(Events.RRULE);
			cvs.putNull(Events.RDATE);
		}
		else
		{
			// Recurring events use DURATION instead of DTEND. Each instance lasts one hour
			// ("PT1H"), and UNTIL stops the rule at recurringEnd, so no extra dates are listed.
			cvs.putNull(Events.DTEND);
			cvs.put(Events.DURATION, "PT1H");
			cvs.putNull(Events.RDATE);
			// RRULE is the base rule from Utils.getRRuleForRecurring with ";UNTIL=" and the
			// formatted recurring end appended.
			cvs.put(Events.RRULE, Utils.getRRuleForRecurring(e.getRecurring()) + ";UNTIL=" + Utils.formatRFCDate(e.getRecurringEnd()));
			Log.d("FREQUENCY", Utils.getRRuleForRecurring(e.getRecurring()) + ";UNTIL=" + Utils.formatRFCDate(e.getRecurringEnd()));
		}
		
		cvs.put(Events.TITLE, e.getName());
		// A null description is stored as an empty string instead of a null column value.
		cvs.put(Events.DESCRIPTION, (e.getDescription() == null) ? "" : e.getDescription());
		cvs.put(Events.CALENDAR_ID, calendarId);
		// The time zone is the device default when the sync runs, not the zone in which the event
		// was created.
		cvs.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		
		// Insert when there is no mapping or when the mapped calendar event no longer exists;
		// otherwise update in place, so repeated syncs of one event do not duplicate it.
		if (androidEventId == null || !checkAndroidEvent(androidEventId))
		{
			Uri uri = mCR.insert(Events.CONTENT_URI, cvs);
			
			// get the event ID that is the last element in the Uri
			androidEventId = Long.parseLong(uri.getLastPathSegment());
			Log.i("CALENDAR", "EVENT CREATED: " + androidEventId);
			// Records the new id, replacing any stale mapping row for this qgroup id.
			mDbHelper.setAndroidIdForQGroupId(e.getId(), androidEventId);
		}
		else
		{
			// The update targets one event by its id in the URI, which is why selection and
			// selectionArgs are null.
			Uri updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, androidEventId);
			
			int rows = mCR.update(updateUri, cvs, null, null);
			Log.i("CALENDAR", "EVENT UPDATED: " + rows);
		}
		
		return androidEventId;
	}
}
