package com.valtavel.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's photo folder on the phone's storage.
 */
public class FileCache {
	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(Environment.getExternalStorageDirectory(), "zhixiaobang");
		// The result is ignored; if the folder cannot be made, setFiles2 gets an IOException and
		// returns null.
		cacheDir.mkdirs();
	}

	/** Saves the bitmap as a PNG of that name; returns the saved file's path, or null when it cannot be written. */
	public String setFiles2(String fileName, Bitmap bitmap) {
		// A file of the same name is overwritten.
		File f = new File(cacheDir, fileName);
		try {
			FileOutputStream out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return f.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
