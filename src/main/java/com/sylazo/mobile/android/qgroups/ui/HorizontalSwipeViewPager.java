/*
 * Stops both touch interception and touch handling while disabled, so child views still receive
 * touches but the pager itself never pages.
 */
package com.sylazo.mobile.android.qgroups.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that does not page while disabled.
 */
public class HorizontalSwipeViewPager extends ViewPager {

	public HorizontalSwipeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When disabled, the super call is skipped entirely.
		return isEnabled() && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isEnabled() && super.onTouchEvent(ev);
	}
}
