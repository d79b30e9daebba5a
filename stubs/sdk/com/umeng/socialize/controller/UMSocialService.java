// Stand-in for the Umeng social service: a share calls back as done, with what was shared kept for a caller to read.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

public class UMSocialService {
	private final SocializeConfig config = new SocializeConfig();
	private BaseShareContent shareMedia;
	private SHARE_MEDIA lastPlatform;
	private BaseShareContent lastShared;

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareMedia(BaseShareContent content) {
		shareMedia = content;
	}

	/**
	 * Nothing is posted: any listener always gets code 200, unlike the Umeng SDK, which reports
	 * the platform's real result.
	 */
	public void postShare(Activity activity, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
		if (listener != null) {
			listener.onStart();
		}
		lastPlatform = platform;
		lastShared = shareMedia;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onComplete(platform, 200, new SocializeEntity());
				}
			});
		}
	}

	public SHARE_MEDIA getLastPlatform() {
		return lastPlatform;
	}

	public BaseShareContent getLastShared() {
		return lastShared;
	}
}
