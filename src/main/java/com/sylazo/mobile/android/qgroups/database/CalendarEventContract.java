/*
 * Keeps a local SQLite table that maps each QGroups event id to the id of the Android calendar
 * event made for it, so a later sync can find and update the same calendar entry. The nested
 * helper builds the table from the SQL strings declared at the top. On any version change, up or
 * down, it drops the table and builds it again. Reads go through getAndroidIdForQGroupId. Writes
 * go through setAndroidIdForQGroupId, which deletes any earlier mapping before inserting, so a
 * qgroup id keeps one row as long as every write uses that method.
 */
package com.sylazo.mobile.android.qgroups.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public final class CalendarEventContract
{
	private static final String INTEGER_TYPE = " INTEGER";
	
	private static final String COMMA_SEP = ",";
	
	/**
	 * Three integer columns: the BaseColumns _ID primary key, the Android event id and the qgroup
	 * event id; neither id column is unique or indexed, so one row per qgroup id depends on
	 * setAndroidIdForQGroupId.
	 */
	private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + CalendarEventEntry.TABLE_NAME + " (" + CalendarEventEntry._ID + " INTEGER PRIMARY KEY," + CalendarEventEntry.COLUMN_NAME_ANDROID_EVENT_ID + INTEGER_TYPE + COMMA_SEP + CalendarEventEntry.COLUMN_NAME_QGROUP_EVENT_ID + INTEGER_TYPE + " )";
	
	private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + CalendarEventEntry.TABLE_NAME;
	
	public static abstract class CalendarEventEntry implements BaseColumns
	{
		public static final String TABLE_NAME = "calendar_event";
		public static final String COLUMN_NAME_QGROUP_EVENT_ID = "qgroupId";
		public static final String COLUMN_NAME_ANDROID_EVENT_ID = "androidId";
	}
	
	/**
	 * An inner, non-static class, so it can only be built through a contract instance, as
	 * CalendarUtils does with new CalendarEventContract().new CalendarEventDbHelper(context).
	 */
	public class CalendarEventDbHelper extends SQLiteOpenHelper
	{
		// If you change the database schema, you must increment the database version.
		public static final int DATABASE_VERSION = 1;
		
		public static final String DATABASE_NAME = "CalendarEvent.db";
		
		public CalendarEventDbHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(SQL_CREATE_ENTRIES);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Upgrade policy: discard the data and start over
			db.execSQL(SQL_DELETE_ENTRIES);
			// Recreating right after the drop leaves an empty table with the current schema; every
			// stored mapping is lost, so the next syncEvent for each qgroup id inserts a new
			// calendar event instead of updating the old one.
			onCreate(db);
		}
		
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Downgrades follow the same drop-and-recreate policy; without this override
			// SQLiteOpenHelper throws when the stored version is higher than DATABASE_VERSION.
			onUpgrade(db, oldVersion, newVersion);
		}
		
		public Long getAndroidIdForQGroupId(int qgroupEventId)
		{
			SQLiteDatabase db = getReadableDatabase();
			String selection = "(" + CalendarEventEntry.COLUMN_NAME_QGROUP_EVENT_ID + " = ?)";
			String[] selectionArgs = new String[]{String.valueOf(qgroupEventId)};
			String[] projection = {CalendarEventEntry.COLUMN_NAME_ANDROID_EVENT_ID};
			Cursor cursor = db.query(CalendarEventEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
			Long id = null;
			// No matching row returns null; if several rows match, the first row's id is returned,
			// and with no orderBy which row comes first is not defined.
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				id = cursor.getLong(0);
			}
			if (cursor != null)
			{
				cursor.close();
			}
			return id;
		}
		
		/**
		 * Delete then insert, so a new qgroup id gains a row and an existing one is replaced;
		 * androidEventId is unboxed for insertCalendarEvent, so passing null throws
		 * NullPointerException.
		 */
		public void setAndroidIdForQGroupId(int qgroupEventId, Long androidEventId)
		{
			deleteExistingAndroidIdForQGroupId(qgroupEventId);
			insertCalendarEvent(qgroupEventId, androidEventId);
		}
		
		private void deleteExistingAndroidIdForQGroupId(int qgroupEventId)
		{
			SQLiteDatabase db = getWritableDatabase();
			
			String selection = "(" + CalendarEventEntry.COLUMN_NAME_QGROUP_EVENT_ID + " = ?)";
			String[] selectionArgs = new String[]{String.valueOf(qgroupEventId)};
			
			db.delete(CalendarEventEntry.TABLE_NAME, selection, selectionArgs);
		}
		
		/**
		 * Public and unguarded: calling it directly for a qgroup id that already has a row adds a
		 * second row next to it.
		 */
		public void insertCalendarEvent(int qgroupEventId, long androidEventId)
		{
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues cv = new ContentValues();
			
			cv.put(CalendarEventEntry.COLUMN_NAME_ANDROID_EVENT_ID, androidEventId);
			cv.put(CalendarEventEntry.COLUMN_NAME_QGROUP_EVENT_ID, qgroupEventId);
			
			db.insert(CalendarEventEntry.TABLE_NAME, null, cv);
		}
	}
}
