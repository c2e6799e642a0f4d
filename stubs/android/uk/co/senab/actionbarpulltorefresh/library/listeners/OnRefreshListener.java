// Stand-in for ActionBar-PullToRefresh 0.9 (only 0.5 is served): the listener the app implements.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
	void onRefreshStarted(View view);
}
