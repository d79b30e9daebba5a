// Stand-in for the Umeng social SDK's config: keeps SSO handlers by request code and a toast switch.
package com.umeng.socialize.bean;

import java.util.HashMap;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	private final HashMap<Integer, UMSsoHandler> ssoHandlers = new HashMap<Integer, UMSsoHandler>();
	private boolean toastClosed;

	public void setSsoHandler(UMSsoHandler handler) {
		ssoHandlers.put(handler.getRequestCode(), handler);
	}

	public void closeToast() {
		toastClosed = true;
	}

	public UMSsoHandler getSsoHandler(int requestCode) {
		return ssoHandlers.get(requestCode);
	}
}
