// Stand-in for ActionBar-PullToRefresh 0.9 (only 0.5 is served): the layout, on support-v4's SwipeRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class PullToRefreshLayout extends SwipeRefreshLayout {
	int[] pullableIds;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	@Override
	public boolean canChildScrollUp() {
		if (pullableIds != null) {
			for (int id : pullableIds) {
				View child = findViewById(id);
				if (child != null && ViewCompat.canScrollVertically(child, -1)) {
					return true;
				}
			}
		}
		return super.canChildScrollUp();
	}
}
