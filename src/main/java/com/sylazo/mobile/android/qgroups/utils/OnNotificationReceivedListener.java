/*
 * Callback that QGroupsNotificationManager.publishNotification invokes on its calling thread per
 * message.
 */
package com.sylazo.mobile.android.qgroups.utils;

public interface OnNotificationReceivedListener {
	public void onNotificationReceived(QGroupNotificationObject notification);
}
