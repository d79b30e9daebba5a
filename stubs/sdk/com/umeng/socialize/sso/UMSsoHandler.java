// Stand-in for the Umeng social SDK's SSO handler base: registers with the shared service, authorises nothing.
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.controller.UMServiceFactory;

public abstract class UMSsoHandler {
	public abstract int getRequestCode();

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		// no real authorisation happens here
	}

	public void addToSocialSDK() {
		UMServiceFactory.getUMSocialService("com.umeng.share").getConfig().setSsoHandler(this);
	}
}
