/*
 * Supplies a plain ListView as the refreshable child of the pull-to-refresh base and tells the
 * base when a pull may start: only when the list is empty, not yet laid out, or scrolled fully to
 * its top.
 */
package cy0j.ce.ceclient.ui.common.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新的ListView
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		ListView list = getRefreshableView();
		// With no items or no rows laid out yet there is nothing to scroll, so a pull is allowed.
		if (list.getCount() == 0 || list.getChildCount() == 0) {
			return true;
		}
		View first = list.getChildAt(0);
		// The list is at the top only when row 0 is the first visible row and its top edge sits at
		// or below the top padding; with padding 8, a first row at top 8 allows a pull and one at
		// top 3 does not.
		return list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop();
	}
}
