// Stand-in for the phone's calendar provider (CalendarContract), which Robolectric lacks: calendars and events
// held in memory by table (the uri's first path segment: calendars, events); rows are picked by the uri's id or "_id = ?".
package com.sylazo.mobile.android.qgroups.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarProviderStandIn extends ContentProvider {
	private final Map<String, List<ContentValues>> tables = new HashMap<>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	private List<ContentValues> table(Uri uri) {
		return tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new ArrayList<>());
	}

	private List<ContentValues> rows(Uri uri, String[] args) {
		List<ContentValues> out = new ArrayList<>();
		// The selection is ignored, unlike the calendar provider: only the uri's id or the first
		// argument picks rows.
		String id = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : args == null ? null : args[0];
		for (ContentValues row : table(uri)) {
			if (id == null || id.equals(row.getAsString("_id"))) {
				out.add(row);
			}
		}
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows(uri, args)) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("_id", nextId++);
		table(uri).add(row);
		return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		List<ContentValues> rows = rows(uri, args);
		for (ContentValues row : rows) {
			row.putAll(values);
		}
		return rows.size();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Nothing is removed and 0 is returned, unlike the calendar provider, which deletes the
		// matching rows and counts them.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
