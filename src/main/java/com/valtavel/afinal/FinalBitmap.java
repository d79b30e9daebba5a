package com.valtavel.afinal;

import android.content.Context;
import android.widget.ImageView;

import com.valtavel.image.ImageLoader;

/**
 * Shows pictures from URLs, with a picture of its own while one loads.
 */
public class FinalBitmap {
	private final ImageLoader imageLoader;
	private int loadingImage, loadfailImage;

	public FinalBitmap(Context context) {
		imageLoader = new ImageLoader(context);
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap(context);
	}

	public FinalBitmap configLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	public FinalBitmap configLoadfailImage(int resId) {
		loadfailImage = resId;
		return this;
	}

	public void display(ImageView imageView, String uri) {
		if (loadingImage != 0) {
			imageView.setImageResource(loadingImage);
		}
		imageLoader.DisplayImage(uri, imageView, loadfailImage);
	}
}
