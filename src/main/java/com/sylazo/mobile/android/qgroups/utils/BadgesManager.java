/*
 * Keeps the latest badge array in a process-wide singleton and tells registered listeners about
 * fetches and single-badge changes. refreshBadges POSTs to the badges endpoint and reports in
 * three steps: started on the UI thread before the request, pre-finished on the worker thread once
 * the reply is parsed, and finished on the UI thread after mBadges is replaced. The static lock
 * guards singleton creation and the listener list, while mBadges is read and written without it.
 */
package com.sylazo.mobile.android.qgroups.utils;

import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Badge;
import com.sylazo.mobile.android.qgroups.models.BadgesModel;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class BadgesManager {
	
	private ArrayList<BadgesFetchListener> mListeners = new ArrayList<>();
	/**
	 * The same array is returned by getAllBadges, and updateBadge writes into it in place, so
	 * anyone holding it sees the replacements.
	 */
	private Badge[] mBadges;
	
	private static BadgesManager instance = null;
	private static Object lock = new Object();
	
	private BadgesManager() {}
	
	public static BadgesManager getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new BadgesManager();
			}
			
			return instance;
		}
	}
	
	/**
	 * Scans linearly and returns the first badge whose group id matches, or null when the array is
	 * missing, empty or has no match.
	 */
	public Badge getBadgeForGroup(int groupId) {
		if (mBadges == null || mBadges.length == 0) return null;
		
		for (int i = 0; i < mBadges.length && mBadges != null; i++) {
			if (mBadges[i].getGroupID() == groupId) return mBadges[i];
		}
		
		return null;
	}
	
	public Badge[] getAllBadges() { return mBadges; }
	
	public void addBadgesFetchListener(BadgesFetchListener listener) {
		synchronized (lock) {
			// Duplicates are checked with equals, so adding the same listener twice registers it
			// only once.
			if (mListeners != null && !mListeners.contains(listener)) 
				mListeners.add(listener);
		}
		
	}
	
	public void removeBadgesFetchListener(BadgesFetchListener l) {
		synchronized (lock) {
			if (mListeners != null && mListeners.contains(l))
				mListeners.remove(l);
		}
		
	}
	
	public void clearAllBadgesFetchListener() {
		synchronized (lock) {
			if (mListeners != null) mListeners.clear();
		}
	}
	
	public void setBadges(Badge[] badges) {
		setBadges(badges, false);
	}
	
	/**
	 * With notify true, listeners get onBadgesFetchFinished with successful = true, just as after
	 * a fetch; setBadges(badges) stays silent.
	 */
	public void setBadges(Badge[] badges, boolean notify) {
		mBadges = badges;
		if (notify) {
			this.notifyBadgesFetchFinished(badges, true);
		}
	}
	
	public void refreshBadges() {
		// execute() is called with no arguments, so the POST carries no form fields, and the only
		// query parameter is the access token added by the constructor.
		HttpRequestAsyncTask<BadgesModel> fetchTask = new HttpRequestAsyncTask<BadgesModel>(Consts.BASE_URL+Consts.GET_BADGES_SUFFIX, HttpRequestAsyncTask.RequestType.POST, BadgesModel.class) {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				notifyBadgesFetchStarted();
			}
			
			@Override
			protected ApiResponse<BadgesModel> doInBackground(List<NameValuePair>... params) {
				ApiResponse<BadgesModel> ack = super.doInBackground(params);
				if (ack != null && ack.getResponse() != null) {
					notifyBadgesFetchPreFinished(ack.getResponse().getBadges(), ack.isSuccessful());
				}
				
				return ack;
			}
			
			@Override
			protected void onPostExecute(ApiResponse<BadgesModel> result) {
				super.onPostExecute(result);
				
				// The new array replaces mBadges before listeners are told, so a listener that
				// calls getAllBadges inside onBadgesFetchFinished sees the new data.
				if (result != null && result.getResponse() != null) {
					mBadges = result.getResponse().getBadges();
					notifyBadgesFetchFinished(result.getResponse().getBadges(), result.isSuccessful());
				} else {
					// failed request: keep the current badges
					notifyBadgesFetchFinished(mBadges, false);
				}

			}
		};
		
		fetchTask.execute();
	}
	
	private void notifyBadgesFetchStarted() {
		synchronized (lock) {
			if (mListeners != null && mListeners.size() != 0) {
				// Looping over a copy lets a callback add or remove listeners without a
				// ConcurrentModificationException. The lock is reentrant, so such calls on the
				// same thread do not block.
				for (BadgesFetchListener listener : new ArrayList<BadgesFetchListener>(mListeners)) {
					if (listener != null) listener.onBadgesFetchStarted();
				}
			}
		}
	}

	private void notifyBadgesFetchPreFinished(Badge[] badges, boolean successful) {
		synchronized (lock) {
			if (mListeners != null && mListeners.size() != 0) {
				for (BadgesFetchListener listener : new ArrayList<BadgesFetchListener>(mListeners)) {
					if (listener != null) listener.onBadgesFetchPreFinished(badges, successful);
				}
			}
		}
	}
	
	private void notifyBadgesFetchFinished(Badge[] badges, boolean successful) {
		synchronized (lock) {
			if (mListeners != null && mListeners.size() != 0) {
				for (BadgesFetchListener listener : new ArrayList<BadgesFetchListener>(mListeners)) {
					if (listener != null) listener.onBadgesFetchFinished(badges, successful);
				}
			}
		}
	}
	
	public void notifyBadgeUpdated(Badge b) {
		synchronized (lock) {
			if (mListeners != null && mListeners.size() != 0) {
				for (BadgesFetchListener listener : new ArrayList<BadgesFetchListener>(mListeners)) {
					if (listener != null) listener.onBadgeUpdated(b);
				}
			}
		}
	}
	
	/**
	 * Replaces the first badge with the same group id and notifies listeners. A group not in the
	 * array, or a missing array, is ignored with no notification.
	 */
	public void updateBadge(Badge b) {
		if (mBadges != null) {
			for (int i = 0; i < mBadges.length; i++) {
				if (mBadges[i].getGroupID() == b.getGroupID()) {
					mBadges[i] = b;
					notifyBadgeUpdated(b);
					return;
				}
			}
		}
	}
	
	/**
	 * onBadgesFetchPreFinished is the one callback that refreshBadges makes from its background
	 * thread. The other callbacks come from the UI thread during a fetch, or from whichever thread
	 * calls setBadges, notifyBadgeUpdated or updateBadge.
	 */
	public interface BadgesFetchListener {
		public void onBadgesFetchStarted();
		public void onBadgesFetchPreFinished(Badge[] badges, boolean successful);
		public void onBadgesFetchFinished(Badge[] badges, boolean successful);
		public void onBadgeUpdated(Badge b);
	}

}
