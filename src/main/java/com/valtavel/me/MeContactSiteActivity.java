/*
 * Extends the preview screen. When no "url" extra is given, it posts the signed-in user's team id,
 * user id and token to the team user-info request and loads the returned "contactsite" address
 * into the inherited web view. A failure status shows the server's "msg" in a dialog. An empty or
 * missing reply shows a toast.
 */
package com.valtavel.me;

import android.os.Bundle;

import com.valtavel.app.MyApplication;
import com.valtavel.layout.WebViewPreview;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The membership page: the "url" handed in, or when none is, the contact site of the user's team.
 */
public class MeContactSiteActivity extends WebViewPreview {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The parent's onCreate has already loaded any given url, so the request runs only when
		// there is none.
		if (getIntent().getStringExtra("url") == null) {
			readData();
		}
	}

	private void readData() {
		StUser stUser = MyApplication.getInstance().getUser_2();
		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this, 0);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			public void onComplete(JSONObject jsonObject) {
				if (jsonObject != null && jsonObject.length() > 0) {
					try {
						if (jsonObject.getString("status").equals("success")) {
							// The "data" field holds JSON text of its own, so it is parsed a
							// second time before the address is read.
							webView.loadUrl(new JSONObject(jsonObject.getString("data")).getString("contactsite"));
						} else {
							Global.Message(MeContactSiteActivity.this, jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Global.MakeText(MeContactSiteActivity.this, "网络异常，请联系管理员!");
				}
			}
		});
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("for_user_id", stUser.getUserId() + ""));
		progressTaskHttpPost.setParams(params);
		progressTaskHttpPost.execute("https://api.app.example/?m=team&a=user_info");
	}
}
