/*
 * Shows the about page. The title and a caption line are built from the app name. readData posts
 * the user's team id, user id and token and puts the returned content text into txt_content. If
 * the reply's status is not success, the server's msg is shown; a null or empty reply shows a
 * network-error toast.
 */
package com.valtavel.me;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.AppTools;
import com.valtavel.tools.Global;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MeSetAboutActivity extends BaseActivity {

	/**
	 * Cached user from the application, used here only to fill the request parameters.
	 */
	private StUser stUser = null;

	TextView txt_content;
	/**
	 * Filled locally from the app name, unlike txt_content, which waits for the server.
	 */
	private TextView me_set_about_txt_content;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_set_about);

		TextView navTitle = (TextView) findViewById(R.id.navTitle);

		me_set_about_txt_content = (TextView) this.findViewById(R.id.me_set_about_txt_content);
		me_set_about_txt_content.setText(AppTools.getAppName(this) + " For Android");
		
		navTitle.setText("关于" + AppTools.getAppName(this));

		stUser = MyApplication.getInstance().getUser_2();

		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button navBtnShare = (Button) findViewById(R.id.navBtnShare);
		navBtnShare.setVisibility(View.INVISIBLE);

		txt_content = (TextView) findViewById(R.id.txt_content);

		readData();
	}

	/**
	 * Any missing key in the reply throws JSONException, which is only logged, so the content text
	 * stays as the layout left it.
	 */
	public void readData() {
		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this, 0);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject jsonobject) {

				if (jsonobject != null && jsonobject.length() > 0) {

					try {
						if (jsonobject.getString("status").equals("success")) {
							// data is read as text and parsed again as an object to reach its
							// content field.
							JSONObject jsonObject = new JSONObject(jsonobject.getString("data"));
							MeSetAboutActivity.this.txt_content.setText(jsonObject.getString("content"));
						} else {
							Global.Message(MeSetAboutActivity.this, jsonobject.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Global.MakeText(MeSetAboutActivity.this, "网络异常，请联系管理员!");
				}
			}
		});

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		progressTaskHttpPost.setParams(params);
		progressTaskHttpPost.execute("https://api.example/?m=index&a=about");
	}

}
