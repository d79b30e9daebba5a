/*
 * Static helpers that read the app version and app name string resources through a Context, and
 * report the runtime class name of any object.
 */
package com.valtavel.tools;

import android.content.Context;

import com.valtavel.app.R;

public class AppTools extends DeviceTools {
	public final static String getAppVersion(Context context) {
		return context.getResources().getString(R.string.app_version);
	}

	public final static String getAppName(Context context) {
		return context.getResources().getString(R.string.app_name);
	}

	public final static String getContextName(Object context) {
		return context.getClass().getSimpleName();
	}

	/**
	 * Unlike getContextName, returns the fully qualified class name, with the package included.
	 */
	public final static String getContextPackageName(Object context) {
		return context.getClass().getName();
	}
}
