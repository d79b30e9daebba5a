package com.valtavel.pullrefresh.internal;

import android.view.View;

/**
 * Two setters so a caller can set the empty view either normally or directly on the superclass.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Sets the view to show if the adapter is empty
	 */
	public void setEmptyView(View emptyView);

	/**
	 * Special method to allow for calling the super class so we don't add to
	 * listview
	 */
	public void setEmptyViewInternal(View emptyView);
}
