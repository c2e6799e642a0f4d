package com.sylazo.mobile.android.qgroups.utils;

/**
 * Called by LinkClickableSpan on a tap, with that span's text.
 */
public interface OnLinkSpanClickedListener {
	/**
	 * text is the linked text itself, for example "Terms of Use".
	 */
	public void OnLinkClicked(String text);
}
