/*
 * Shows the contact details (mobile, email, qq, weixin, weibo) of the team member whose id arrives
 * in the "user_id" extra. onCreate reads that id and calls viewinit, which wires the buttons and
 * calls readData. readData posts the current user's team id, user id and tokey plus for_user_id,
 * and on success fills the five text views. Tapping the mobile row dials the shown number. A
 * result for request 1001 marks the screen as edited and reloads it, and the back button then
 * reports RESULT_OK to the caller.
 */
package com.valtavel.team;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.share.Util;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

//联系方式
public class TeamUserContactActivity extends BaseActivity {
	private StUser stUser = null;
	private ImageLoader imageLoader;
	/**
	 * Set only by onActivityResult; the back button uses it to decide whether to return RESULT_OK.
	 */
	private boolean isEdit = false;
	private String user_id = "";
	private String f_icon;
	
	

	TextView txt_mobile ,txt_email,txt_qq,txt_weixin,txt_weibo;
	private LinearLayout lin_user_contact_mobile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_contact);

		stUser = MyApplication.getInstance().getUser_2();
		this.imageLoader = new ImageLoader(this);
		
		Bundle bundle = this.getIntent().getExtras();
		// toString accepts both an int extra, as TeamUserDetailActivity sends, and a string extra.
		// A missing extra, or an intent with no extras, throws NullPointerException here.
		user_id = bundle.get("user_id").toString();
		
		// Runs after user_id is read, because readData sends it as for_user_id.
		viewinit();
	}

	private void viewinit() {
		((TextView) this.findViewById(R.id.navTitle)).setText("联系方式");
		View btn_back = this.findViewById(R.id.navBtnBack);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Without an edit the activity finishes with the default result instead of
				// RESULT_OK.
				if (TeamUserContactActivity.this.isEdit) {
					TeamUserContactActivity.this.setResult(RESULT_OK);
				}
				TeamUserContactActivity.this.finish();
			}
		});

		((Button) this.findViewById(R.id.navBtnShare)).setVisibility(View.INVISIBLE);
		
		txt_mobile = (TextView) this.findViewById(R.id.txt_user_contact_mobile);
		txt_email = (TextView) this.findViewById(R.id.txt_user_contact_email);
		txt_qq = (TextView) this.findViewById(R.id.txt_user_contact_qq);
		txt_weixin = (TextView) this.findViewById(R.id.txt_user_contact_weixin);
		txt_weibo = (TextView) this.findViewById(R.id.txt_user_contact_weibo);
		
		lin_user_contact_mobile = (LinearLayout) this.findViewById(R.id.lin_user_contact_mobile);
		lin_user_contact_mobile.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The number comes from the displayed text, so it stays empty until readData fills
				// it. An empty value shows a message instead of dialing.
				String phone_number = txt_mobile.getText().toString().trim();
				if(phone_number.equals("")){
					Util.toastMessage(TeamUserContactActivity.this, "无联系电话");
				}else{
					// ACTION_CALL places the call directly rather than opening the dialer, which
					// Android allows only with the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ phone_number));
					startActivity(intent);
				}
				
			}
		});
		
		readData();
	}
	
	public void readData() {
		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(
				this, 0);
		progressTaskHttpPost
				.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
					public void onComplete(JSONObject jSONObject) {
						if (jSONObject == null || jSONObject.length() <= 0) {
							Global.MakeText(TeamUserContactActivity.this, "网络异常，请联系管理员!");
						} else {
							try {
								if (jSONObject.getString("status")
										.equals("success")) {
									// "data" is parsed as its own object. The fields are set in
									// order, so a missing key throws partway through: if "qq" is
									// absent, mobile and email update while qq, weixin and weibo
									// keep their old text.
									JSONObject r = new JSONObject(jSONObject.getString("data"));
									  
									  txt_mobile.setText(r.getString("mobile"));
									  txt_email.setText(r.getString("email"));
									  txt_qq.setText(r.getString("qq"));
									  txt_weixin.setText(r.getString("weixin"));
									  txt_weibo.setText(r.getString("weibo"));

								} else {
									Global.Message(TeamUserContactActivity.this,
											jSONObject.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}

				});

		// The session fields identify the requester, and for_user_id selects whose contacts are
		// returned.
		List params = new LinkedList();
		params.add(new BasicNameValuePair("team_id",
				"" + this.stUser.getTeamId()));

		params.add(new BasicNameValuePair("user_id",
				"" + this.stUser.getUserId()));

		params.add(new BasicNameValuePair("tokey",
				this.stUser.getTokey()));
		
		params.add(new BasicNameValuePair("for_user_id",user_id));
		progressTaskHttpPost.setParams(params);
		progressTaskHttpPost.execute("https://api.service.example/?m=team&a=user_info");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Only request code 1001 with RESULT_OK marks the screen edited and refreshes the
			// data; other results are ignored.
			case 1001:
				this.isEdit = true;
				readData();
				break;
			}
		}
	}
}
