/*
 * Invite screen that shows the current user's invite URL and lets the user open it in a web
 * preview, share it through a popup, or send it by SMS. The user's icon is loaded on a background
 * thread through ImagePath. Its callback stores the bitmap in a field and posts runnableUi to a
 * Handler, and runnableUi then draws the QR code on the main thread. The share popup is built on
 * first use and also receives this activity's results.
 */
package com.valtavel.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.image.ImagePath;
import com.valtavel.layout.WebViewPreview;
import com.valtavel.share.SharePopupWindow;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

/**
 * 邀请好友
 */
public class MeYaoQingActivity extends BaseActivity
{
	StUser stUser=null;
	private ImageLoader imageLoader;
	
	ImageView img_qrcode;
	
	ImagePath imagePath;
	
	private Handler handler=null;
	private Bitmap imgBitmap=null;
	
	SharePopupWindow sharePopupWindow=null;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.me_yaoqing);
		
		stUser=MyApplication.getInstance().getUser_2();
		
		// Created on the main thread in onCreate, so work posted to it runs on the UI thread.
		handler=new Handler();
		
		// Without an invite URL the screen has nothing to show, so the user is told to log in
		// again and the activity is closed.
		if(Global.isEmpty(stUser.getYaoqingUrl()))
		{
			Global.MakeText(MeYaoQingActivity.this,"您的邀请地址还未创建，请重新登录");
			this.finish();
		}
		
		((TextView)findViewById(R.id.navTitle)).setText("邀请好友加入");
		Button navBtnBack = (Button) findViewById(R.id.navBtnBack);
		navBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MeYaoQingActivity.this.finish();
			}
		});
		
		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		
		TextView txt_yaoqing_url=((TextView)findViewById(R.id.txt_yaoqing_url));
		txt_yaoqing_url.setText(stUser.getYaoqingUrl());
		
		findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeYaoQingActivity.this, WebViewPreview.class);
				intent.putExtra("navtitle", stUser.getTruename()+"的邀请页");
				intent.putExtra("url", stUser.getYaoqingUrl());
				startActivity(intent);
			}
		});
		
		findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickShare();
			}
		});
		
		findViewById(R.id.btn_send_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//调用系统发送信息的页面
				Uri smsToUri = Uri.parse("smsto:");
				Intent intent = new Intent(Intent.ACTION_SENDTO,  smsToUri);
				// The invite URL is appended straight after the fixed text with no separator.
				intent.putExtra("sms_body", "立即加入我们，一起成就百万梦想！"+stUser.getYaoqingUrl());
				startActivity(intent);
			}
		});
		
		
		img_qrcode=(ImageView) findViewById(R.id.img_qrcode);
		
		//图片异步执行
		imagePath=new ImagePath(this, stUser.getIcon(), new ImagePath.OnCustomCallListener() {
			@Override
			public void back(String fullpath, Bitmap bitmap) {
				// Written on the background thread and read only by runnableUi after the post
				// below.
				imgBitmap=bitmap;
				//主线程中刷新
				handler.post(runnableUi);
			}
		});
		// Started last so the views and the Handler already exist when the callback fires.
		new Thread(imagePath).start();
	}

	
	//在主线程中刷新
	Runnable runnableUi=new  Runnable() { 
        @Override 
        public void run() { 
        	Bitmap bp=null;
    		// A null bitmap, for example from a failed icon load, falls back to a plain 400x400
    		// code without the icon.
    		if(imgBitmap!=null)
    		{
    			bp=Global.cretaeBitmap(stUser.getYaoqingUrl(), imgBitmap);
    		}else{
    			bp=Global.Create2DCode(stUser.getYaoqingUrl(),400,400);
    		}
    		img_qrcode.setImageBitmap(bp);
        } 
    };
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded only once the popup exists, that is after the first share tap.
		if(sharePopupWindow!=null)
		{
			sharePopupWindow.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	//分享朋友
	public void onClickShare() 
	{
		// Later taps reuse this popup together with the texts, URL and icon captured when it was
		// first built.
		if(sharePopupWindow==null)
		{
			sharePopupWindow=new SharePopupWindow(this,"邀请您立即加入我们的团队","立即加入我们，一起成就百万梦想！",stUser.getYaoqingUrl(),stUser.getIcon());
		}
		// Anchored to the root view at bottom centre with zero offsets.
		sharePopupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); 
	}
}
