package com.valtavel.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.valtavel.afinal.FinalHttp;
import com.valtavel.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a picture from a URL in an ImageView: from memory, else from the file cache, else downloaded
 * off the main thread into the cache.
 */
public class ImageLoader {
	private static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(4);
	/**
	 * Weak keys let discarded views drop out; the value is the URL last asked for that view.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}

	/** Shows the plain placeholder until the picture is there, and in its place when there is none. */
	public void DisplayImage(final String url, final ImageView imageView) {
		imageView.setImageResource(R.drawable.ico_no_pic);
		DisplayImage(url, imageView, R.drawable.ico_no_pic);
	}

	/** Shows the picture of the URL, or the failImage resource (when not 0) if it cannot be had. */
	public void DisplayImage(final String url, final ImageView imageView, final int failImage) {
		// Recorded before any return, so a pending download for an older URL of this view cannot
		// replace what is shown now.
		imageViews.put(imageView, url == null ? "" : url);
		if (url == null || url.length() == 0) {
			if (failImage != 0) imageView.setImageResource(failImage);
			return;
		}
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				// With no picture and no failImage, the view keeps whatever it shows.
				if (bitmap == null && failImage == 0) return;
				if (bitmap != null) memoryCache.put(url, bitmap);
				// Views may only be touched on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Drops the result when the view has since been given another URL.
						if (!url.equals(imageViews.get(imageView))) return;
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						} else {
							imageView.setImageResource(failImage);
						}
					}
				});
			}
		});
	}

	/**
	 * The app's cached copy of what the URL serves, downloaded when it is not there yet. The download goes
	 * to a temporary file that is then renamed, so a reader on another thread never sees half a file.
	 */
	static File cached(Context context, String url) throws IOException {
		File dir = new File(context.getCacheDir(), "images");
		dir.mkdirs();
		// The file name is the decimal hashCode of the URL, which can be negative.
		File f = new File(dir, String.valueOf(url.hashCode()));
		if (!f.exists()) {
			// The temp file sits in the same folder, so renameTo stays on one file system.
			File tmp = File.createTempFile("download", null, dir);
			try {
				InputStream in = new URL(url).openStream();
				FileOutputStream out = new FileOutputStream(tmp);
				out.write(FinalHttp.read(in));
				out.close();
				tmp.renameTo(f);
			} finally {
				// Also runs after a successful rename, when the temp name no longer exists; so it
				// only removes a failed download's partial file.
				tmp.delete();
			}
		}
		return f;
	}

	private Bitmap getBitmap(String url) {
		try {
			// Any failure, such as a bad URL or a network error, gives null; decodeFile also gives
			// null for data that is not an image.
			return BitmapFactory.decodeFile(cached(context, url).getPath());
		} catch (Exception e) {
			return null;
		}
	}
}
