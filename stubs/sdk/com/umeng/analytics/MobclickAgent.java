// Stand-in for the analytics SDK: it counts the page starts and stops it is told of and sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static int resumed, paused;

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
		resumed++;
	}

	public static void onPause(Context context) {
		paused++;
	}
}
