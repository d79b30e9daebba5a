/*
 * Edits one field through a single text box and posts it to the mp update_info endpoint, using the
 * same flow as the team form. onCreate reads the title, field, current value and update flag from
 * the intent, plus the cached user, then viewinit builds the screen and submit sends the request.
 * Unlike the team form, it updates no cached user. On success it hands the trimmed text back to
 * the caller in the "value" extra of a RESULT_OK intent, so the caller refreshes its own copy.
 */
package com.valtavel.layout;

import android.app.Activity;
import android.content.Intent;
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

public class WmpFormOneTextEdit extends BaseActivity {
	EditText editText;
	private StUser stUser = null;

	private int isUpdate = 0;
	private String nav_title;
	private String field;
	private String value;
	
	private String basePostUrl = "?m=mp&a=update_info";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_one_text);
		// A value above zero gives the update wording, and a missing extra defaults to 0.
		isUpdate = getIntent().getIntExtra("is_update", 0);
		nav_title = getIntent().getStringExtra("nav_title");
		field = getIntent().getStringExtra("field");
		value = getIntent().getStringExtra("value");
		stUser = MyApplication.getInstance().getUser_2();
		viewinit();
	}


	private void viewinit() {
		/** 导航栏 */
		TextView navTitle = (TextView) findViewById(R.id.navTitle);
		if (isUpdate > 0) {
			navTitle.setText("更新" + nav_title);
		} else {
			navTitle.setText("添加" + nav_title);
		}

		editText = (EditText) findViewById(R.id.editText);
		editText.setHint("请输入" + nav_title);
		editText.setText(value);

		findViewById(R.id.navBtnBack).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		Button btn_right = (Button) findViewById(R.id.navBtnShare);
		btn_right.setVisibility(View.GONE);
		Button navBtnSubmit = (Button) findViewById(R.id.navBtnSubmit);
		navBtnSubmit.setVisibility(View.VISIBLE);
		navBtnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Text that is blank after trimming is rejected before any request is made.
				if (Global.isEmpty(editText.getText().toString().trim())) {
					Global.MakeText(WmpFormOneTextEdit.this, nav_title + "不能为空!");
				} else {
					submit();
				}
			}
		});
	}
	
	
	private void submit() {
		final ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(
				this, 1);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			public void onComplete(JSONObject jsonObject1) {
				// A null or empty reply counts as a network failure. A missing status or msg key
				// throws JSONException, which is only printed, so the form stays open silently.
				if (jsonObject1 != null && jsonObject1.length() > 0) {
					try {
						if (jsonObject1.getString("status").equals("success")) {
							Intent intent = new Intent();
							// The text is read again from the box at completion and trimmed the
							// same way as in the request.
							intent.putExtra("value",editText.getText().toString().trim());
							setResult(Activity.RESULT_OK,intent );
							finish();
						} else {
							Global.Message(WmpFormOneTextEdit.this,
									jsonObject1.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Global.MakeText(WmpFormOneTextEdit.this, "网络异常，请联系管理员!");
				}
			}
		});

		// Team and user ids plus tokey come from the cached user taken in onCreate. Title, field
		// and the trimmed value describe the edit.
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		
		params.add(new BasicNameValuePair("title", nav_title + ""));
		params.add(new BasicNameValuePair("field",field));
		params.add(new BasicNameValuePair("value", editText.getText().toString().trim()));
		
		progressTaskHttpPost.setParams(params);
		progressTaskHttpPost.execute("https://api.sample-host.example/" + basePostUrl);
	}

}
