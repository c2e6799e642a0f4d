// Stand-in for ActionBar-PullToRefresh 0.9 (only 0.5 is served): its setup builder, on SwipeRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		// The activity is ignored here and no header is put in the action bar, unlike the
		// library's wizard, which keeps the activity for that header.
		return new SetupWizard();
	}

	public static class SetupWizard {
		private int[] pullableIds;
		private OnRefreshListener listener;

		public SetupWizard allChildrenArePullable() {
			pullableIds = null;
			return this;
		}

		public SetupWizard theseChildrenArePullable(int... viewIds) {
			pullableIds = viewIds;
			return this;
		}

		public SetupWizard listener(OnRefreshListener refreshListener) {
			listener = refreshListener;
			return this;
		}

		public void setup(final PullToRefreshLayout layout) {
			layout.pullableIds = pullableIds;
			layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					if (listener != null) {
						listener.onRefreshStarted(layout);
					}
				}
			});
		}
	}
}
