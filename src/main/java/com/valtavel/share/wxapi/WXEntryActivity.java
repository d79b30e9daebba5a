package com.valtavel.share.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 此Activity类 用于处理微信回调
 */
public class WXEntryActivity extends WXCallbackActivity {
}
