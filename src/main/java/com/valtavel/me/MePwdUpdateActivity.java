/*
 * Lets the signed-in user change their password. The submit button checks three things in order
 * and stops at the first failure with a toast: the old password is present, the new password is
 * present, and both new entries are equal after trimming. submit posts the team id, user id, token
 * and the trimmed old and new passwords. On success it stores the new password in the cached user,
 * returns RESULT_OK to the caller and closes.
 */
package com.valtavel.me;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MePwdUpdateActivity extends BaseActivity {

	/**
	 * Cached user from the application. It supplies the request parameters and is updated with the
	 * new password after a successful change.
	 */
	private StUser stUser = null;

	EditText txt_password;
	EditText txt_new_password;
	EditText txt_new_password2;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_pwd_update);

		TextView navTitle = (TextView) findViewById(R.id.navTitle);
		navTitle.setText("修改密码");

		stUser = MyApplication.getInstance().getUser_2();
		txt_password = (EditText) findViewById(R.id.txt_password);
		txt_new_password = (EditText) findViewById(R.id.txt_new_password);
		txt_new_password2 = (EditText) findViewById(R.id.txt_new_password2);

		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button navBtnShare = (Button) findViewById(R.id.navBtnShare);
		navBtnShare.setVisibility(View.GONE);

		Button navBtnSubmit = (Button) findViewById(R.id.navBtnSubmit);
		navBtnSubmit.setVisibility(View.VISIBLE);
		navBtnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String password = txt_password.getText().toString().trim();
				String new_password = txt_new_password.getText().toString().trim();
				String new_password2 = txt_new_password2.getText().toString().trim();

				if (Global.isEmpty(password)) {
					Global.MakeText(MePwdUpdateActivity.this, "原密码不能为空");
					return;
				}

				if (Global.isEmpty(new_password)) {
					Global.MakeText(MePwdUpdateActivity.this, "新密码不能为空");
					return;
				}

				// The entries are compared after trimming, so " abc" and "abc " count as equal.
				// new_password2 needs no emptiness check, because it must equal the non-empty
				// new_password.
				if (!new_password.equals(new_password2)) {
					Global.MakeText(MePwdUpdateActivity.this, "确认密码不一致");
					return;
				}

				submit();
			}
		});
		
	}

	/**
	 * Reads the text fields again instead of taking the checked values, so it sends whatever the
	 * fields hold when it runs.
	 */
	private void submit() {
		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this, 0);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject jsonobject) {

				if (jsonobject != null && jsonobject.length() > 0) {

					try {
						if (jsonobject.getString("status").equals("success")) {

							Global.MakeText(MePwdUpdateActivity.this, "密码修改成功");
							// The field is read again when the reply arrives, and setUser hands
							// the updated user back to the application.
							MePwdUpdateActivity.this.stUser.setPassword(txt_new_password.getText().toString().trim()); // 刷新密码

							MyApplication.getInstance().setUser(stUser);

							setResult(RESULT_OK);

							// 关闭当前界面
							finish();
						} else {
							Global.Message(MePwdUpdateActivity.this, jsonobject.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// A null or empty reply is treated as a network failure, and the screen stays
					// open.
					Global.MakeText(MePwdUpdateActivity.this, "网络异常，请联系管理员!");
				}
			}
		});

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("password", txt_password.getText().toString().trim()));
		params.add(new BasicNameValuePair("new_password", txt_new_password.getText().toString().trim()));
		progressTaskHttpPost.setParams(params);
		progressTaskHttpPost.execute("https://api.example/?m=team&a=user_password_update");
	}

}
