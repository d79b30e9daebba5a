package com.valtavel.pullrefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Define an interface for View which can be used as the loading indicator
 * of a pull-to-refresh layout.
 * 
 */
public interface ILoadingLayout {
    /**
     * Set the typeface to be showed in TextView for labels.
     * 
     * @param tf - Typeface to show.
     */
    public void setTextTypeface(Typeface tf);

    /**
     * Change the label which is shown during Pull-To-Refresh, eg: "Pull Down To
     * Refresh".
     * 
     * @param pullLabel - CharSequence to display
     */
    public void setPullLabel(CharSequence pullLabel);

    /**
     * Change the label which is shown during Refreshing, eg: "Loading..."
     * 
     * @param refreshingLabel - CharSequence to display
     */
    public void setRefreshingLabel(CharSequence refreshingLabel);

    /**
     * Change the label which is shown when the user should Release-To-Refresh,
     * eg: "Release To Refresh".
     * 
     * @param releaseLabel - CharSequence to display
     */
    public void setReleaseLabel(CharSequence releaseLabel);

    /**
     * Set's the drawable for this loading layout.
     *
     * @param imageDrawable - Drawable to display.
     */
    public void setLoadingDrawable(Drawable imageDrawable);

    /**
     * Set's the label showing when the content was last updated.
     * 
     * @param label - Label to display
     */
    public void setLastUpdatedLabel(CharSequence label);
}
