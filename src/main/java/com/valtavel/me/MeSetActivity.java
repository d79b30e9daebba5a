/*
 * Settings screen that binds three checkboxes to the message notification, sound and vibrate
 * settings held in the model from DemoHelper, and offers logout, a version check and an about
 * page. Listeners are attached before the saved values are applied, so restoring a saved value
 * that differs from the layout default runs the same listener code as a user tap, including hiding
 * the sound and vibrate rows. The version check posts the current version string and picks one of
 * two dialogs from the returned "status" field.
 */
package com.valtavel.me;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.DemoModel;
import com.valtavel.app.BaseActivity;
import com.valtavel.app.LoginActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.module.MyDialog;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.AppTools;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面
 */
public class MeSetActivity extends BaseActivity
{
	StUser stUser=null;
	private CheckBox notification;
	private CheckBox sound;
	private CheckBox vibrate;
	private TextView txt_line;
	private TextView me_set_text_about;
	private RelativeLayout rl_vibrate;
	private RelativeLayout rl_sound;
	private DemoModel settingsModel;
	
	
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.me_set);
		
		((TextView)findViewById(R.id.navTitle)).setText("设置");
		// The current user is read once here; the logout button label below depends on it.
		stUser=MyApplication.getInstance().getUser_2();
		
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MeSetActivity.this.finish();
			}
		});
		((Button)findViewById(R.id.navBtnShare)).setVisibility(View.INVISIBLE);
		
		
		
		notification = (CheckBox) findViewById(R.id.iv_switch_close_notification);
		sound = (CheckBox) findViewById(R.id.iv_switch_close_sound);
		vibrate = (CheckBox) findViewById(R.id.iv_switch_close_vibrate);
		txt_line = (TextView) findViewById(R.id.textview1);
		
		//关于
		me_set_text_about=(TextView) findViewById(R.id.me_set_text_about);
		me_set_text_about.setText("关于"+AppTools.getAppName(this));
		
		rl_sound = (RelativeLayout) findViewById(R.id.rl_switch_sound);
		rl_vibrate = (RelativeLayout) findViewById(R.id.rl_switch_vibrate);

		// Shared settings model; every checkbox listener writes straight into it, so changes
		// persist without a save step.
		settingsModel = DemoHelper.getInstance().getModel();
		
		notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning notifications off hides the sound and vibrate rows and the divider but
				// leaves their stored values untouched, so they reappear unchanged when
				// notifications are turned back on.
				if (isChecked) {
					rl_sound.setVisibility(View.VISIBLE);
					rl_vibrate.setVisibility(View.VISIBLE);
					txt_line.setVisibility(View.VISIBLE);
					settingsModel.setSettingMsgNotification(true);
				} else {
					rl_sound.setVisibility(View.GONE);
					rl_vibrate.setVisibility(View.GONE);
					txt_line.setVisibility(View.GONE);
					settingsModel.setSettingMsgNotification(false);
				}
				buttonView.setChecked(isChecked);
			}
		});

		sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				buttonView.setChecked(isChecked);
				if (isChecked) {
					settingsModel.setSettingMsgSound(true);
				} else {
					settingsModel.setSettingMsgSound(false);
				}
			}
		});
		vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				buttonView.setChecked(isChecked);
				if (isChecked) {
					settingsModel.setSettingMsgVibrate(true);
				} else {
					settingsModel.setSettingMsgVibrate(false);
				}
			}
		});
		// 开关显示已保存的设置（布局默认全开）
		notification.setChecked(settingsModel.getSettingMsgNotification());
		// CompoundButton fires its listener only when the checked state actually changes, so a
		// value equal to the current state triggers no write-back.
		sound.setChecked(settingsModel.getSettingMsgSound());
		vibrate.setChecked(settingsModel.getSettingMsgVibrate());
		
		
		
		//登出
		Button btn_logout = (Button) findViewById(R.id.btn_logout);
		btn_logout.setText("退出登录("+stUser.getTruename()+")");
		btn_logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The IM logout callbacks are empty, and the steps after this call run at once
				// without waiting for the logout result.
				DemoHelper.getInstance().logout(false,new EMCallBack() {

					@Override
					public void onSuccess() {
					}

					@Override
					public void onProgress(int progress, String status) {

					}

					@Override
					public void onError(int code, String message) {

					}
				});
				MyApplication.getInstance().logout();
				// The login screen is started before the other activities are closed; CLEAR_TOP
				// drops any activities above an existing LoginActivity in the task.
				startActivity(new Intent(MeSetActivity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				MyApplication.getInstance().finishAll();//关闭程序
			}
		});
	}
	
	
	

	
	/**
	 * Dispatches by view id: the version row runs the update check and the about row opens
	 * MeSetAboutActivity; any other id does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_version:
			checkVersion();
			break;
		case R.id.ll_about:
			startActivity(new Intent(this, MeSetAboutActivity.class));
			break;
		}
	}
	
	
	/**
	 * 获取当前版本
	 */
	public String getVersion(){
		// The same resource string is sent to the server and shown in the up-to-date dialog title.
		return getString(R.string.app_version);
	}

	/**
	 * 检查版本
	 */
	private void checkVersion(){
		ProgressTaskHttpPost progressTaskHttpPost=new ProgressTaskHttpPost(this, 0);

		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener()
		{
			@Override
			public void onComplete(JSONObject jsonObject1)
			{
				// A null or empty response is dropped silently, so the user sees no dialog.
				if(jsonObject1!=null && jsonObject1.length()>0){

					try {
						//有更新
						if(jsonObject1.getString("status").equals("new"))
						{
							// Copied into a final local so the dialog callback can still read it
							// after this method returns.
							final String currentUrl=jsonObject1.getString("url");
							new MyDialog(MeSetActivity.this,jsonObject1.getString("title"), jsonObject1.getString("content"), true, true, new MyDialog.OnCustomDialogListener() {
								@Override
								public void back(String types) {
									// Only the "submit" result opens the download URL in an
									// external viewer; any other result just closes the dialog.
									if(types.equals("submit")) {
										Uri uri = Uri.parse(currentUrl);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(intent);
									}
								}
							}).show();
						}else{
							// Any status other than "new" counts as up to date; for version "1.2"
							// the title reads "版本号1.2v".
							new MyDialog(MeSetActivity.this,"版本号"+getVersion()+"v", "当前已是最新版本", true, false, new MyDialog.OnCustomDialogListener() {
								@Override
								public void back(String types) {

								}
							}).show();
						}
					}catch(JSONException e) {
						// A missing status, url, title or content key lands here, and the user
						// again sees no dialog.
						e.printStackTrace();
					}
				}
			}
		});

		List<BasicNameValuePair> params=new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("version",getVersion()));
		// Parameters must be set before execute, which starts the request.
		progressTaskHttpPost.setParams(params);
		progressTaskHttpPost.execute(new String[]{"https://api.app.example/?m=index&a=version&type=2"});
	}
}
