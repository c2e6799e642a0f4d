// Stand-in for the Facebook app's PlatformProvider (a device app, not installed under Robolectric): it answers the
// SDK's "versions" query with the platform protocol version that app invites need (20140701).
package com.sylazo.mobile.android.qgroups.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class FacebookPlatformProviderStandIn extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor versions = new MatrixCursor(new String[] { "version" });
		// Only one version, while the Facebook app lists every version it supports.
		versions.addRow(new Object[] { 20140701 });
		return versions;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
