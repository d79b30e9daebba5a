package com.valtavel.app;

import android.util.Log;

public class ZxbLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
