package com.sylazo.mobile.android.qgroups.utils;

import android.support.v4.app.Fragment;

import java.util.List;

/**
 * Makes the pager's page for an index of array.
 */
public abstract class FragmentFactory<T> {

	protected List<T> array;

	public FragmentFactory(List<T> array) {
		this.array = array;
	}

	public abstract Fragment create(int position);

	/**
	 * Reads the list on each call, so later changes to the same list change the page count.
	 */
	public int getCount() {
		return array.size();
	}
}
