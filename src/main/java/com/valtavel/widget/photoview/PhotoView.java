package com.valtavel.widget.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The view of one big picture, fitted to the screen.
 */
public class PhotoView extends ImageView {
	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// FIT_CENTER scales the whole picture into the view, keeping its aspect ratio.
		setScaleType(ScaleType.FIT_CENTER);
	}
}
