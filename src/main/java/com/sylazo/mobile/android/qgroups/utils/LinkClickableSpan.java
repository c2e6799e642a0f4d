package com.sylazo.mobile.android.qgroups.utils;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A span that hands its own text to the listener when tapped.
 */
public class LinkClickableSpan extends ClickableSpan {

	/**
	 * The span's own text is passed on, not the widget's. Without a listener, a tap does nothing.
	 */
	private String mText;
	private OnLinkSpanClickedListener mListener;

	public LinkClickableSpan(String text) {
		mText = text;
	}

	public void setListener(OnLinkSpanClickedListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View widget) {
		if (mListener != null) {
			mListener.OnLinkClicked(mText);
		}
	}
}
