/*
 * Callback telling whether the current selection holds at least one member.
 */
package com.sylazo.mobile.android.qgroups.utils;

public interface OnMembersSelectedListener {
	public void onMembersSelected(boolean atLeastOneMemberSelected);
}
