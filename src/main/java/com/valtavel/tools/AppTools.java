package com.valtavel.tools;

import android.content.Context;

import com.valtavel.app.R;

public class AppTools extends DeviceTools {
	public final static String getAppVersion(Context context) {
		String app_version = context.getResources().getString(R.string.app_version);
		return app_version;
	}

	public final static String getAppName(Context context) {
		String app_name = context.getResources().getString(R.string.app_name);
		return app_name;
	}

	public final static String getContextName(Object context) {
		String classname = (context.getClass().getSimpleName());
		return classname;
	}

	public final static String getContextPackageName(Object context) {
		String mPackageName = context.getClass().getName();
		return mPackageName;
	}
}
