/*
 * Wraps a ListView created here with the id android.R.id.list. It decides from the list's scroll
 * position when a pull may start at the top or the end.
 */
package com.valtavel.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.valtavel.pullrefresh.internal.EmptyViewMethodAccessor;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new InternalListView(context);
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView lv = getRefreshableView();
		// Ready at the start when no rows are shown, or when the first item is visible and its top
		// is not above the top padding.
		return lv.getChildCount() == 0 || (lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView lv = getRefreshableView();
		int count = lv.getCount();
		// With no rows or no items, pulling up is always allowed. Otherwise the last item must be
		// visible, with its bottom inside the bottom padding.
		if (lv.getChildCount() == 0 || count == 0) return true;
		return lv.getLastVisiblePosition() == count - 1
				&& lv.getChildAt(lv.getChildCount() - 1).getBottom() <= lv.getHeight() - lv.getPaddingBottom();
	}

	class InternalListView extends ListView implements EmptyViewMethodAccessor {
		public InternalListView(Context context) {
			super(context);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
