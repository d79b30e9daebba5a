/*
 * Invite screen. It picks the current user's share link, creates the Tencent SDK instance and
 * wires the back button and the SMS invite button, which opens the messaging app with the link in
 * the message body.
 */
package com.valtavel.team;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.Tencent;
import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

public class TeamInviteActivity extends BaseActivity {

	private StUser stUser=null;
	public  static Tencent mTencent;
	private QQShare mQQShare = null;
	public QQAuth mQQAuth;
	private int mExtarFlag = 0x00;
	private String shareurl;

	private int shareType = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_invite);
		
		stUser=MyApplication.getInstance().getUser_2();
		
		// The homepage is used only when Global.isEmpty reports the homesite as empty; otherwise
		// the homesite is shared.
		if(Global.isEmpty(stUser.getHomesite())){
			shareurl=stUser.getHomepage();
		}else{
			shareurl=stUser.getHomesite();
		}

		// mTencent is static, so each onCreate replaces the one instance shared by every object of
		// this class.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);

		TextView navBtnTitle = (TextView) this.findViewById(R.id.navTitle);
		navBtnTitle.setText("邀请好友");

		this.findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.findViewById(R.id.navBtnShare).setVisibility(View.INVISIBLE);

		this.findViewById(R.id.btn_yq_sms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "smsto:" with no number lets the user choose recipients, and the "sms_body"
				// extra prefills the text that ends with shareurl.
				Uri smsToUri = Uri.parse("smsto:");
				Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				intent.putExtra("sms_body", "直销帮APP-让直销变得简单。助你便捷管理系统团队！快来注册吧！注册链接："+shareurl);
				startActivity(intent);
			}
		});

		this.findViewById(R.id.btn_yq_qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

	}
}
