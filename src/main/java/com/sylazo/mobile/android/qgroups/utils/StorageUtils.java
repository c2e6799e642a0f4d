/*
 * Checks the external storage state and gives an album folder under the public Pictures directory.
 */
package com.sylazo.mobile.android.qgroups.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class StorageUtils {

	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The album folder in the public Pictures directory, made when missing.
	 */
	public static File getAlbumStorageDir(String albumName) {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
		// mkdirs also returns false when the folder already exists, so this logs then too; the
		// File is returned either way.
		if (!file.mkdirs()) {
			Log.d("StorageUtils", "Directory not created: " + file);
		}
		return file;
	}
}
