// Stand-in for the Umeng social SDK's WeChat handler: accepts its switches, registers nothing.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {
	public UMWXHandler(Context context, String appId, String appSecret) {
	}

	public void showCompressToast(boolean show) {
		// no toast is ever shown here
	}

	public void setToCircle(boolean toCircle) {
		// nothing is sent anywhere, so the target does not matter
	}

	public void addToSocialSDK() {
		// not an SSO handler: nothing to register
	}
}
