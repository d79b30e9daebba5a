/*
 * Stacks a header, the wrapped view and a footer vertically, with the wrapped view taking the
 * space left over. onInterceptTouchEvent takes over a gesture once it moves past the touch slop
 * while the subclass reports the view at its start or end. onTouchEvent then shows the matching
 * label. On a release past the distance it marks refreshing and calls the listener, and the
 * layouts stay that way until onRefreshComplete hides them.
 */
package com.valtavel.pullrefresh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.valtavel.pullrefresh.internal.LoadingLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a scrolling view: pulling down at its top refreshes, pulling up at its end loads more. The
 * header and footer stand outside the wrapped view, so it gets no extra rows.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final LoadingLayout header, footer;
	private final int touchSlop;
	private Mode mode = Mode.BOTH;
	private OnRefreshListener2<T> listener;
	private float startY;
	private int pulling; // 1 down from the top, -1 up from the end, 0 none
	/**
	 * While true, touches pass through untouched, so no second pull can start before
	 * onRefreshComplete.
	 */
	private boolean refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new LoadingLayout(context);
		footer = new LoadingLayout(context);
		// Called from this constructor before the subclass's own field initialisers have run, so
		// the subclass implementation must not depend on them.
		refreshableView = createRefreshableView(context, attrs);
		addView(header, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		return getLoadingLayoutProxy(true, true);
	}

	/**
	 * The proxy keeps the chosen layouts and forwards each setter to all of them, so one call can
	 * label the header and footer together.
	 */
	public ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		final List<LoadingLayout> layouts = new ArrayList<LoadingLayout>();
		if (includeStart) layouts.add(header);
		if (includeEnd) layouts.add(footer);
		return new ILoadingLayout() {
			public void setTextTypeface(Typeface tf) {
				for (LoadingLayout l : layouts) l.setTextTypeface(tf);
			}

			public void setPullLabel(CharSequence label) {
				for (LoadingLayout l : layouts) l.setPullLabel(label);
			}

			public void setRefreshingLabel(CharSequence label) {
				for (LoadingLayout l : layouts) l.setRefreshingLabel(label);
			}

			public void setReleaseLabel(CharSequence label) {
				for (LoadingLayout l : layouts) l.setReleaseLabel(label);
			}

			public void setLoadingDrawable(Drawable drawable) {
				for (LoadingLayout l : layouts) l.setLoadingDrawable(drawable);
			}

			public void setLastUpdatedLabel(CharSequence label) {
				for (LoadingLayout l : layouts) l.setLastUpdatedLabel(label);
			}
		};
	}

	/** Ends a refresh or load; harmless when none is running. */
	public void onRefreshComplete() {
		refreshing = false;
		pulling = 0;
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
	}

	private int releaseDistance() {
		// 60 dp in pixels: on a screen of density 2.0, a pull must travel 120 pixels to count as a
		// release.
		return (int) (60 * getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// With no listener, or with a refresh under way, gestures stay with the child.
		if (refreshing || listener == null) return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startY = event.getY();
			pulling = 0;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float dy = event.getY() - startY;
			// A move counts only beyond the touch slop, so taps and small jitters still reach the
			// wrapped view. With a slop of 16 pixels, a 10 pixel drag is left alone.
			if (dy > touchSlop && isReadyForPullStart()) {
				pulling = 1;
			} else if (dy < -touchSlop && isReadyForPullEnd()) {
				pulling = -1;
			}
		}
		// Returning true takes the rest of the gesture from the child and sends it to
		// onTouchEvent.
		return pulling != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pulling == 0 || refreshing) return false;
		LoadingLayout layout = pulling > 0 ? header : footer;
		// Multiplying by the direction makes both pulls compare as positive. Pulling up 130 pixels
		// gives -130 times -1, which meets a 120 pixel release distance.
		boolean release = (event.getY() - startY) * pulling >= releaseDistance();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			layout.show(release, false);
			return true;
		case MotionEvent.ACTION_UP:
			if (release) {
				// Set before the callback, so touches that arrive while the listener works are
				// ignored.
				refreshing = true;
				layout.show(false, true);
				if (pulling > 0) {
					listener.onPullDownToRefresh(this);
				} else {
					listener.onPullUpToRefresh(this);
				}
			} else {
				// A release short of the distance ends the pull and hides the labels without
				// calling the listener.
				onRefreshComplete();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			onRefreshComplete();
			return true;
		}
		return true;
	}
}
