// Stand-in for the Umeng social SDK's list of share platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, WEIXIN, WEIXIN_CIRCLE, TENCENT, QZONE, SINA
}
