package com.sylazo.mobile.android.qgroups;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Starts what every screen shares before the first one opens: the image loader.
 */
public class QGroupsApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// This must run before any screen uses ImageLoader. It uses the default configuration for
		// the app context.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
