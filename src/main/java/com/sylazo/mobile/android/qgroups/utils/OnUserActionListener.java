package com.sylazo.mobile.android.qgroups.utils;

import com.sylazo.mobile.android.qgroups.models.User;

/**
 * Approve and Deny of a pending member.
 */
public interface OnUserActionListener {
	/**
	 * Each call carries the member the action applies to.
	 */
	public void onApproveAction(User user);
	public void onDenyAction(User user);
}
