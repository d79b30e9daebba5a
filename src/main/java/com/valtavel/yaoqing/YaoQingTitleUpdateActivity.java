/*
 * Shows a form for editing a title, topic and content, and saves it through an HTTP POST. When an
 * invite_id arrives in the intent, the form is first filled from the server; otherwise it starts
 * blank. Both requests carry the current user's team id, user id and tokey. On a successful save
 * the activity returns RESULT_OK and closes; failures show the server's message or a generic
 * network error.
 */
package com.valtavel.yaoqing;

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

public class YaoQingTitleUpdateActivity extends BaseActivity {

	private StUser stUser = null;
	
	EditText txt_title;
	EditText txt_topic;
	EditText txt_content;
	
	private String nextstart;
	
	/**
	 * May be null or empty; then no existing data is loaded, but the same value is still sent with
	 * the save request.
	 */
	private String invite_id = null;
	
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.yaoqing_title_update_activity);
		
		// Supplies the team id, user id and tokey sent with both requests.
		this.stUser = MyApplication.getInstance().getUser_2();
		
		TextView navTitle = (TextView) findViewById(R.id.navTitle);
		navTitle.setText(getIntent().getStringExtra("navtitle"));
		
		this.nextstart = getIntent().getStringExtra("nextstart");
		this.invite_id = getIntent().getStringExtra("invite_id");
		
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Hides the share button and shows the submit button in the shared navigation bar.
		findViewById(R.id.navBtnShare).setVisibility(View.GONE);	
		
		Button navBtnSubmit = ((Button)findViewById(R.id.navBtnSubmit));
		navBtnSubmit.setVisibility(View.VISIBLE);
		navBtnSubmit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (Global.isEmpty(txt_title.getText().toString().trim())) {
					Global.MakeText(YaoQingTitleUpdateActivity.this, "会议主题不能为空");
					return;
				}
				submit();
			}
		});
		
		txt_title = (EditText)findViewById(R.id.txt_title);
		txt_topic = (EditText)findViewById(R.id.txt_topic);
		txt_content = (EditText)findViewById(R.id.txt_content);
		
		// Loads existing values only when an invite_id was supplied, so the form can be edited
		// rather than filled from scratch.
		if (!Global.isEmpty(invite_id)) {
			readData();
		}
	}
		
	private void readData() {
		final ProgressTaskHttpPost myTask = new ProgressTaskHttpPost(this, 1);
		myTask.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
	 		
	 		@Override
	 		public void onComplete(JSONObject result) {
	 			// A null or empty JSON result counts as a network failure and shows the generic
	 			// error toast.
	 			if(result != null && result.length() > 0) {
	 				
					try {
						if(result.getString("status").equals("success")) {
							// "data" holds a JSON object encoded as a string, so it is parsed a
							// second time before the fields are read.
							JSONObject data = new JSONObject(result.getString("data"));
							
							txt_title.setText(data.getString("title"));
							txt_topic.setText(data.getString("topic"));
							// The server's "introduce" field fills the content box; the save
							// request sends this box back under the key "content".
							txt_content.setText(data.getString("introduce"));
							
					    } else {
					    	Global.Message(YaoQingTitleUpdateActivity.this, result.getString("msg"));
					    }
					} catch (JSONException e) {
						// A missing key or malformed data is only logged, so the fields keep
						// whatever they already held.
						e.printStackTrace();
					}
	 			} else {
	 				Global.MakeText(YaoQingTitleUpdateActivity.this, "网络异常，请联系管理员!");
	 			}
			}
		 });
		
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		
		params.add(new BasicNameValuePair("team_id", ""+stUser.getTeamId()));			
		params.add(new BasicNameValuePair("user_id", ""+stUser.getUserId()));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("invite_id", invite_id));
		
		myTask.setParams(params);
		myTask.execute("https://api.zxb.example/?m=invite&a=themes_info");
	}
	
	private void submit() {

		final ProgressTaskHttpPost myTask = new ProgressTaskHttpPost(this, 1);
		myTask.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
	 		
	 		@Override
	 		public void onComplete(JSONObject result) {
	 			if(result != null && result.length() > 0) {
	 				
					try {
						if(result.getString("status").equals("success")) {
							// Sets the result before finish() so the starting activity receives
							// RESULT_OK.
							setResult(RESULT_OK);
							
					    	finish();
					    } else {
					    	Global.Message(YaoQingTitleUpdateActivity.this, result.getString("msg"));
					    }
					} catch (JSONException e) {
						e.printStackTrace();
					}
	 			} else {
	 				Global.MakeText(YaoQingTitleUpdateActivity.this, "网络异常，请联系管理员!");
	 			}
			}
		 });
		
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		
		params.add(new BasicNameValuePair("team_id", ""+stUser.getTeamId()));			
		params.add(new BasicNameValuePair("user_id", ""+stUser.getUserId()));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		// Values are trimmed before sending, matching the check on the title in the click handler.
		params.add(new BasicNameValuePair("title", txt_title.getText().toString().trim()));
		params.add(new BasicNameValuePair("topic", txt_topic.getText().toString().trim()));
		params.add(new BasicNameValuePair("content", txt_content.getText().toString().trim()));
		params.add(new BasicNameValuePair("invite_id", invite_id));
		
		myTask.setParams(params);
		myTask.execute("https://api.zxb.example/?m=invite&a=themes_update");
	}
}
