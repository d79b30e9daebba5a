/*
 * Returns the API level of the running Android system.
 */
package com.valtavel.tools;

public class DeviceTools {
	public static int getPhoneAndroidSDK() {
		return android.os.Build.VERSION.SDK_INT;
	}
}
