// Stand-in for the Umeng social SDK's QQ SSO handler.
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {
	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
	}

	public void setTargetUrl(String targetUrl) {
		// nothing is shared through this handler, so the URL is not kept
	}

	@Override
	public int getRequestCode() {
		return 5669;
	}
}
