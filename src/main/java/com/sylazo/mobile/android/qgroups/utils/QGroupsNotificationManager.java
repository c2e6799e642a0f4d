package com.sylazo.mobile.android.qgroups.utils;

import java.util.ArrayList;

/**
 * Hands push messages to the open group screens; every listener access is guarded by lock.
 */
public class QGroupsNotificationManager {

	private ArrayList<OnNotificationReceivedListener> mListeners = new ArrayList<OnNotificationReceivedListener>();

	private static QGroupsNotificationManager instance = null;
	/**
	 * One lock guards both the singleton creation and the listener list.
	 */
	private static Object lock = new Object();

	private QGroupsNotificationManager() {}

	public static QGroupsNotificationManager getInstance() {
		// Creation happens under the lock, so two threads never build two instances.
		synchronized (lock) {
			if (instance == null) {
				instance = new QGroupsNotificationManager();
			}

			return instance;
		}
	}

	/**
	 * Duplicate registrations are ignored, so each listener hears a message once.
	 */
	public void addNotificationListener(OnNotificationReceivedListener listener) {
		synchronized (lock) {
			// contains uses equals, so a listener equal to a registered one is not added again.
			if (!mListeners.contains(listener))
				mListeners.add(listener);
		}
	}

	public void removeNotificationListener(OnNotificationReceivedListener listener) {
		synchronized (lock) {
			mListeners.remove(listener);
		}
	}

	public void removeAllListener() {
		synchronized (lock) {
			mListeners.clear();
		}
	}

	/**
	 * Calls every listener on the calling thread. A copy is walked, so a listener may remove
	 * itself while being called.
	 */
	public void publishNotification(QGroupNotificationObject notification) {
		ArrayList<OnNotificationReceivedListener> listeners;
		synchronized (lock) {
			// Listeners are called without holding the lock. They may add or remove listeners
			// during the call, but a listener removed meanwhile still gets this message.
			listeners = new ArrayList<OnNotificationReceivedListener>(mListeners);
		}
		for (OnNotificationReceivedListener listener : listeners) {
			listener.onNotificationReceived(notification);
		}
	}
}
