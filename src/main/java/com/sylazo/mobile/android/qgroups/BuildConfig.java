package com.sylazo.mobile.android.qgroups;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
