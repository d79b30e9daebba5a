/*
 * Shows the profile of a team member whose id and name arrive as string extras "user_id" and
 * "truename". onCreate parses the id to an int and calls initView, which binds the views, wires
 * the contact button and calls readData. readData posts the current user's credentials with
 * for_user_id, then on success fills the profile and wires the homesite and send-message buttons.
 * Opening contacts depends on the current user's IsMysite value, and the chat button refuses to
 * open a chat with the user's own id.
 */
package com.valtavel.team;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.layout.WebViewPreview;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamUserDetailActivity extends BaseActivity {
	private StUser stUser = null;
	/**
	 * Numeric id of the profile being viewed, compared with the current user's id before a chat
	 * starts.
	 */
	private int user_id;
	private ImageLoader imageLoader;
	
	ImageView img_icon;
	TextView txt_name,txt_job,txt_city,txt_bbs_info,txt_title,txt_homesite_status;
	LinearLayout btn_homesite_go;
    private LinearLayout btn_team_detail_contact;
    private TextView navTitle;
	private String TAG = "TeamUserDetailActivity"; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_user_detail);
		
		// parseInt throws NumberFormatException if the extra is absent or not a decimal number.
		user_id = Integer.parseInt(this.getIntent().getStringExtra("user_id"));
		stUser = MyApplication.getInstance().getUser_2();
		imageLoader = new ImageLoader(this);
		
		initView();
	}

	private void initView() {
		
		navTitle = (TextView) this.findViewById(R.id.navTitle);
		// The title shows the passed name at first and is replaced by the server's truename once
		// readData succeeds.
		navTitle.setText(this.getIntent().getStringExtra("truename"));
		this.findViewById(R.id.navBtnShare).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				TeamUserDetailActivity.this.finish();
			}
		});
		
		img_icon = (ImageView) this.findViewById(R.id.img_icon);
		txt_name = (TextView) this.findViewById(R.id.txt_name);
		txt_job = (TextView) this.findViewById(R.id.txt_job);
		txt_city = (TextView) this.findViewById(R.id.txt_city);
		txt_bbs_info = (TextView) this.findViewById(R.id.txt_bbs_info);
		txt_title = (TextView) this.findViewById(R.id.txt_title);
		txt_homesite_status = (TextView) this.findViewById(R.id.txt_homesite_status);
		btn_homesite_go = (LinearLayout) this.findViewById(R.id.btn_homesite_go);
		
		btn_team_detail_contact = (LinearLayout) this.findViewById(R.id.btn_team_detail_contact);
		btn_team_detail_contact.setOnClickListener(new  View.OnClickListener(){
			@Override
			public void onClick(View view) {
			     // A value of zero or less shows a dismissible dialog instead of opening the
			     // contact screen.
			     if (Integer.valueOf(stUser.getIsMysite())<=0) {
			            new AlertDialog.Builder(TeamUserDetailActivity.this).setTitle("未开通").setMessage("请尽快开通会员")
			           .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog,int whichButton) {
			                  dialog.dismiss();
			                }
			              })
			              .show().setCanceledOnTouchOutside(true);
			          } else {
			        	  
			        Intent intent = new Intent(TeamUserDetailActivity.this, TeamUserContactActivity.class);
			        // Passed as an int extra; TeamUserContactActivity reads it back through
			        // toString.
			        intent.putExtra("user_id",user_id);
				    TeamUserDetailActivity.this.startActivity(intent);
				
			          }	  
			}
		});
		
		readData();
	}
	
	private void readData() {
		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(
				this, 0);
		progressTaskHttpPost
				.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
					public void onComplete(JSONObject jSONObject) {
						if (jSONObject == null || jSONObject.length() <= 0) {
							Global.MakeText(TeamUserDetailActivity.this, "网络异常，请联系管理员!");
						} else {
							try {
								if (jSONObject.getString("status")
										.equals("success")) {
									// "data" is parsed as its own object. A missing key throws
									// partway through, leaving the fields after it unset and the
									// buttons below unwired.
									final JSONObject r = new JSONObject(jSONObject.getString("data"));
									Log.i(TAG, ""+r.toString());
									final String icon = r.getString("icon");
									imageLoader.DisplayImage(icon, img_icon);
									final String truename = r.getString("truename");
									txt_name.setText(truename);
									// Overwrites the title taken from the intent with the name the
									// server holds.
									navTitle.setText(truename);
									txt_job.setText("用户名："+r.getString("username"));
									txt_city.setText(r.getString("province")+" "+r.getString("city"));
									txt_bbs_info.setText(r.getString("bbs_intro"));
									txt_title.setText(r.getString("person_level"));
									
									// The homesite button gets a listener only when is_mysite is
									// positive. Otherwise the status text is shown and this code
									// sets no click action.
									int is_mysite = r.getInt("is_mysite");
									final String homesite = r.getString("homesite");
									if(is_mysite>0){
										txt_homesite_status.setVisibility(View.GONE);
										btn_homesite_go.setOnClickListener(new View.OnClickListener(){
											@Override
											public void onClick(View view) {
													Intent intent = new Intent(TeamUserDetailActivity.this, WebViewPreview.class);
													// The page title is the server's truename followed
													// by a fixed suffix.
													intent.putExtra("navtitle", truename+"的个人事业网站");
													intent.putExtra("url", homesite);
													TeamUserDetailActivity.this.startActivity(intent);
												
											}
										});
									}else{
										txt_homesite_status.setVisibility(View.VISIBLE);
									}
									
									// The send button is wired only after a successful load, so
									// before that, or after a failed load, taps reach no listener
									// set by this screen.
									findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick(View view) {
											// Compares the parsed profile id with the logged-in
											// user's id; when they are equal, only a message is
											// shown.
											if(user_id == stUser.getUserId()){
												Global.MakeText(TeamUserDetailActivity.this, "无法与自己进行对话");
											}else{
											Intent intent = new Intent(TeamUserDetailActivity.this,ChatActivity.class);
										     // The chat id is "a" followed by the raw extra
										     // string, not the parsed int, so an extra of "42"
										     // gives "a42".
										     intent.putExtra("userId", "a" + getIntent().getStringExtra("user_id"));
										     intent.putExtra("chatType", 1);
										     intent.putExtra("to_user_icon", icon);
										     // The chat screen gets the name passed in the intent,
										     // not the name loaded from the server.
										     intent.putExtra("app_username", getIntent().getStringExtra( "truename"));
											 TeamUserDetailActivity.this.startActivity(intent);
											}
										}
									});
									
								} else {
									Global.Message(TeamUserDetailActivity.this,
											jSONObject.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}

				});

		// The session fields identify the requester, and for_user_id selects whose profile is
		// returned.
		List params = new LinkedList();
		params.add(new BasicNameValuePair("team_id",
				"" + this.stUser.getTeamId()));

		params.add(new BasicNameValuePair("user_id",
				"" + this.stUser.getUserId()));

		params.add(new BasicNameValuePair("tokey",
				this.stUser.getTokey()));
		
		// The int id goes back to a string by concatenating it with "".
		params.add(new BasicNameValuePair("for_user_id",user_id+""));
		progressTaskHttpPost.setParams(params);
		progressTaskHttpPost.execute("https://api.service.example/?m=team&a=user_info");
	}
}
