package com.valtavel.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Run on a worker thread: fetches a picture into the app's image cache (the one ImageLoader uses) and
 * calls back on that thread with its path and bitmap; with a null bitmap when it cannot be had.
 */
public class ImagePath implements Runnable {
	private final Context context;
	private final String url;
	private final OnCustomCallListener customCallListener;

	public interface OnCustomCallListener {
		void back(String fullpath, Bitmap bitmap);
	}

	public ImagePath(Context context, String url, OnCustomCallListener customCallListener) {
		this.context = context;
		this.url = url;
		this.customCallListener = customCallListener;
	}

	@Override
	public void run() {
		String path = null;
		Bitmap bitmap = null;
		// A null or empty URL skips the fetch and calls back with both null.
		if (url != null && url.length() > 0) {
			try {
				File f = ImageLoader.cached(context, url);
				bitmap = BitmapFactory.decodeFile(f.getPath());
				path = f.getPath();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Always called, on this thread, even after a failure; a file that does not decode gives a
		// path with a null bitmap.
		customCallListener.back(path, bitmap);
	}
}
