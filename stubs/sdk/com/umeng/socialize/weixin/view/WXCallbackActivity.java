// Stand-in for the Umeng social SDK's WeChat callback activity: a plain activity.
package com.umeng.socialize.weixin.view;

public class WXCallbackActivity extends android.app.Activity {
}
