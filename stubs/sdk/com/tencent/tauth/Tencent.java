// Stand-in for the Tencent open SDK's entry point: keeps the app id only.
package com.tencent.tauth;

import android.content.Context;

public class Tencent {
	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public String getAppId() {
		return appId;
	}
}
