/*
 * A ListView with no behaviour beyond ListView's own, carrying a listener interface for refresh
 * and load-more callbacks.
 */
package com.valtavel.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragListView extends ListView {
	public interface OnRefreshLoadingMoreListener {
		void onRefresh();

		void onLoadMore();
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
