/*
 * Constants for the Umeng share controller descriptor and the WeChat and QQ app credentials that
 * ShareManager registers.
 */
package com.valtavel.share;

public class AppShareConfig {

	// 友盟分享服务的Descriptor
	public static final String UM_DESCRIPTOR = "com.umeng.share";


	// 把QQ和微信登录信息放在这里
	public static final String WX_APPID = "YOUR_WX_APPID";
	public static final String WX_APPSECRET = "YOUR_WX_APPSECRET";

	public static final String QQ_APPID = "YOUR_QQ_APPID";
	public static final String QQ_APPKEY = "YOUR_QQ_APPKEY";

}
