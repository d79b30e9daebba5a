/*
 * Shows a short toast through Global's message helper.
 */
package com.valtavel.share;

import android.app.Activity;

import com.valtavel.tools.Global;

public class Util {
	public static void toastMessage(Activity activity, String message) {
		Global.MakeText(activity, message);
	}
}
