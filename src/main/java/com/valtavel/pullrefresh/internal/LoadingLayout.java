/*
 * A vertical, centred column holding a state label and a smaller last-updated line, hidden until
 * show() is called. The three state texts are only stored; show() copies one into the visible
 * label. Setting a text while the layout is showing therefore changes nothing until the next
 * show().
 */
package com.valtavel.pullrefresh.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavel.pullrefresh.ILoadingLayout;

/**
 * The header or footer of a pull-to-refresh view: a label for each state and the time of the last
 * update.
 */
public class LoadingLayout extends LinearLayout implements ILoadingLayout {
	private final TextView label, lastUpdated;
	/**
	 * These start empty, so calling show() before any setter displays blank text.
	 */
	private CharSequence pullLabel = "", refreshingLabel = "", releaseLabel = "";

	public LoadingLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// 12 dp of top and bottom padding converted to pixels, for example 24 pixels at density
		// 2.0.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		setPadding(0, pad, 0, pad);
		label = new TextView(context);
		lastUpdated = new TextView(context);
		lastUpdated.setTextSize(12);
		lastUpdated.setVisibility(GONE);
		addView(label);
		addView(lastUpdated);
		setVisibility(GONE);
	}

	/** Shows the label of a state: pulling, far enough to release, or refreshing. */
	public void show(boolean release, boolean refreshing) {
		// Refreshing takes precedence over release: show(true, true) shows the refreshing label.
		label.setText(refreshing ? refreshingLabel : release ? releaseLabel : pullLabel);
		setVisibility(VISIBLE);
	}

	public CharSequence getLabel() {
		return label.getText();
	}

	public void setTextTypeface(Typeface tf) {
		label.setTypeface(tf);
		lastUpdated.setTypeface(tf);
	}

	public void setPullLabel(CharSequence pullLabel) {
		this.pullLabel = pullLabel;
	}

	public void setRefreshingLabel(CharSequence refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
	}

	public void setReleaseLabel(CharSequence releaseLabel) {
		this.releaseLabel = releaseLabel;
	}

	public void setLoadingDrawable(Drawable imageDrawable) {
		label.setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
	}

	public void setLastUpdatedLabel(CharSequence text) {
		lastUpdated.setText(text);
		// A null or empty text hides the line so that it takes no space.
		lastUpdated.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
	}
}
