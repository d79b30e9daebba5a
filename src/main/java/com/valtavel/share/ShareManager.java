/*
 * Wraps the Umeng social share controller for one Activity. The constructor fetches the controller
 * for AppShareConfig.UM_DESCRIPTOR. It then registers SSO handlers and the WeChat, WeChat Moments,
 * QQ and QZone platforms with credentials from AppShareConfig. Each shareTo method turns a
 * ShareInfo into that platform's content object, sets it as the controller's share media and then
 * calls performShare, so media is always set before posting. Authorization results come back
 * through the host Activity and must be passed to onActivityResult.
 */
package com.valtavel.share;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/**
 * 分享辅助类, 已经完成了授权的,设置了微信ID和QQ的ID
 * 
 * 使用的时候,要在判定直接分享是否成功时候使用{@link #onActivityResult(int, int, Intent)}
 * 
 */
public class ShareManager {
	/**
	 * Set once in setupConfig; every share call and the result forwarding go through it.
	 */
	private UMSocialService mController;
	private Activity mActivity;

	public ShareManager(Activity activity) {
		mActivity = activity;
		setupConfig();
	}

	/** sets up a mController with appropriate configuration */
	private void setupConfig() {
		// Turns on the SDK's log flag before the controller is obtained.
		Log.LOG = true;
		mController = UMServiceFactory.getUMSocialService(AppShareConfig.UM_DESCRIPTOR);
		 
		configPlatforms();
	}

	private void configPlatforms() {
		// 设置新浪微博和腾讯微博的SSO
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		mController.getConfig().closeToast();

		addWXPlatform();
		addQQQZonePlatform();
	}

	private void addWXPlatform() {
		// 添加微信 平台
		UMWXHandler wxHandler = new UMWXHandler(mActivity, AppShareConfig.WX_APPID, AppShareConfig.WX_APPSECRET);
		wxHandler.showCompressToast(false);
		wxHandler.addToSocialSDK();

		// 添加微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(mActivity, AppShareConfig.WX_APPID, AppShareConfig.WX_APPSECRET);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

	private void addQQQZonePlatform() {
		String appId = AppShareConfig.QQ_APPID;
		String appKey = AppShareConfig.QQ_APPKEY;

		// 添加QQ支持, 并且设置QQ分享内容的target url
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mActivity, appId, appKey);
		// QQ shares get this fixed target URL at registration; shareToQQ later sets the URL from
		// ShareInfo on the content itself.
		qqSsoHandler.setTargetUrl("http://www.baidu.com/");
		qqSsoHandler.addToSocialSDK();

		// 添加QZone平台
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(mActivity, appId, appKey);
		qZoneSsoHandler.addToSocialSDK();
	}

	// //////////////////////////////////////////////
	// ///////////// 执行分享的各种方法 ///////////

	private void performShare(SHARE_MEDIA platform) {
		// Posts whatever media was last set on mController to the given platform and reports the
		// outcome only as a Toast.
		mController.postShare(mActivity, platform, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// 200 maps to success and 40000 to cancel; any other code is shown in the text, so
				// 500 gives "分享失败[500]".
				String showText = "分享失败[" + eCode + "]";
				if (eCode == 200) {
					showText = "分享成功";
				}
				if (eCode == 40000) {
					showText = "分享取消";
				}
				Toast.makeText(mActivity, showText, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A null ShareInfo is ignored. The text is the content when it is non-empty, otherwise the
	 * URL; WeChat, Moments and QZone use the same rule.
	 */
	public void shareToQQ(ShareInfo shareInfo) {
		if (shareInfo != null) {
			// 分享的内容
			String strContent = shareInfo.getUrl();
			if (shareInfo.getContent() != null && shareInfo.getContent().length() > 0) {
				strContent = shareInfo.getContent();
			}
			QQShareContent qqShareContent = new QQShareContent();
			qqShareContent.setShareContent(strContent);
			qqShareContent.setTitle(shareInfo.getTitle());
			qqShareContent.setTargetUrl(shareInfo.getUrl());
			// The image wraps the bitmap held by ShareInfo; SharePopupWindow always supplies one,
			// falling back to the icon resource.
			qqShareContent.setShareMedia(new UMImage(mActivity, shareInfo.getImageBitmap()));
			mController.setShareMedia(qqShareContent);
			performShare(SHARE_MEDIA.QQ);
		}
	}

	public void shareToWeiXin(ShareInfo shareInfo) {
		if (shareInfo != null) {
			// 分享的内容
			String strContent = shareInfo.getUrl();
			if (shareInfo.getContent() != null && shareInfo.getContent().length() > 0) {
				strContent = shareInfo.getContent();
			}
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			weixinContent.setShareContent(strContent);
			weixinContent.setTitle(shareInfo.getTitle());
			weixinContent.setTargetUrl(shareInfo.getUrl());
			weixinContent.setShareMedia(new UMImage(mActivity, shareInfo.getImageBitmap()));
			mController.setShareMedia(weixinContent);
			performShare(SHARE_MEDIA.WEIXIN);
		}
	}

	public void shareToWeiXinCircle(ShareInfo shareInfo) {
		if (shareInfo != null) {
			// 分享的内容
			String strContent = shareInfo.getUrl();
			if (shareInfo.getContent() != null && shareInfo.getContent().length() > 0) {
				strContent = shareInfo.getContent();
			}
			CircleShareContent circleMedia = new CircleShareContent();
			circleMedia.setShareContent(strContent);
			circleMedia.setTitle(shareInfo.getTitle());
			circleMedia.setTargetUrl(shareInfo.getUrl());
			circleMedia.setShareMedia(new UMImage(mActivity, shareInfo.getImageBitmap()));
			mController.setShareMedia(circleMedia);
			performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
		}
	}

	/**
	 * Unlike QQ and WeChat, the text falls back to the title and the URL is always appended: title
	 * "T", empty content and URL "u" give "T u".
	 */
	public void shareToTencentWeibo(ShareInfo shareInfo) {
		if (shareInfo != null) {
			// 分享的内容
			String strContent = shareInfo.getTitle();
			if (shareInfo.getContent() != null && shareInfo.getContent().length() > 0) {
				strContent = shareInfo.getContent();
			}
			TencentWbShareContent tencent = new TencentWbShareContent();
			tencent.setShareContent(strContent + " " + shareInfo.getUrl());
			tencent.setTitle(shareInfo.getTitle());
			tencent.setTargetUrl(shareInfo.getUrl());
			tencent.setShareMedia(new UMImage(mActivity, shareInfo.getImageBitmap()));
			mController.setShareMedia(tencent);
			performShare(SHARE_MEDIA.TENCENT);
		}
	}

	public void shareToQQZone(ShareInfo shareInfo) {
		if (shareInfo != null) {
			// 分享的内容
			String strContent = shareInfo.getUrl();
			if (shareInfo.getContent() != null && shareInfo.getContent().length() > 0) {
				strContent = shareInfo.getContent();
			}
			QZoneShareContent qzone = new QZoneShareContent();
			qzone.setShareContent(strContent);
			qzone.setTitle(shareInfo.getTitle());
			qzone.setTargetUrl(shareInfo.getUrl());
			qzone.setShareMedia(new UMImage(mActivity, shareInfo.getImageBitmap()));
			mController.setShareMedia(qzone);
			performShare(SHARE_MEDIA.QZONE);
		}
	}

	/**
	 * Same text rule as Tencent Weibo: content "C" with URL "u" gives "C u".
	 */
	public void shareToSinaWeibo(ShareInfo shareInfo) {
		if (shareInfo != null) {
			// 分享的内容
			String strContent = shareInfo.getTitle();
			if (shareInfo.getContent() != null && shareInfo.getContent().length() > 0) {
				strContent = shareInfo.getContent();
			}
			SinaShareContent sinaContent = new SinaShareContent();
			sinaContent.setShareContent(strContent + " " + shareInfo.getUrl());
			sinaContent.setTitle(shareInfo.getTitle());
			sinaContent.setTargetUrl(shareInfo.getUrl());
			sinaContent.setShareMedia(new UMImage(mActivity, shareInfo.getImageBitmap()));
			mController.setShareMedia(sinaContent);
			performShare(SHARE_MEDIA.SINA);
		}
	}

	// ////////////////////////////
	// //////////// 回调事件
	// ////////////////////////////

	/**
	 * 将Activity的授权回调转交给对应的SsoHandler
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 根据requestCode获取对应的SsoHandler
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		// A null lookup means the request code matches no SSO handler, so the result is dropped.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

}
