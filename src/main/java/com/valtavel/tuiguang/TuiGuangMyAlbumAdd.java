/*
 * Screen that creates a photo album from a required name and an optional introduction. The submit
 * button posts the current user's team id, user id and tokey with the trimmed text through
 * FinalHttp. A reply whose status is "success" sets RESULT_OK and closes the screen; any other
 * status shows the server's msg. FormPost is an AsyncTask that builds the same five fields and
 * posts them through MyHttp, wraps the request in the progress indicator and reads the reply the
 * same way.
 */
package com.valtavel.tuiguang;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.net.MyHttp;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TuiGuangMyAlbumAdd extends BaseActivity {
	
	StUser user;
	ListView listview;
	private List<Map<String, Object>> mData;
	EditText txtTitle;
	EditText txtContent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init runs only when isNet is true; otherwise no layout is set and every view field stays
		// null.
		if (isNet) {
			init();
		}
	}
	
	private void init() {
		setContentView(R.layout.tuiguang_myalbum_add);
		TextView title = (TextView) findViewById(R.id.navTitle);
		title.setText("添加相册");
		// The user is read once here and shared by the submit handler and FormPost, and both
		// dereference it without a null check.
		user = MyApplication.getInstance().getUser_2();
		Button btnBack = (Button) findViewById(R.id.navBtnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final Button submit = (Button) findViewById(R.id.navBtnSubmit);
		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		submit.setVisibility(View.VISIBLE);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the name is required. Because it is trimmed first, a name of spaces alone
				// is rejected, while an empty intro is sent as an empty string.
				if (Global.isEmpty(txtTitle.getText().toString().trim())) {
					Global.Message(TuiGuangMyAlbumAdd.this, "相册名称不能为空");
				} else {
					// txtTitle and txtContent are assigned only at the end of init, after this
					// listener is set; that works because a click can only arrive once init has
					// returned.
					String stitle =txtTitle.getText().toString().trim();
					String scontent =txtContent.getText().toString().trim();

					FinalHttp fh = new FinalHttp();
					String url = "https://api.app.example/?m=career&a=my_album_add";

					AjaxParams params=new AjaxParams();
					params.put("team_id", user.getTeamId() + "");
					params.put("user_id", user.getUserId() + "");
					// Appending an empty string turns a null tokey into the text "null" rather
					// than failing.
					params.put("tokey", user.getTokey() + "");
					params.put("title", stitle + "");
					params.put("intro", scontent + "");
					fh.post(url, params, new AjaxCallBack<Object>() {

						@Override
						public void onStart() {
						}
						@Override
						public void onSuccess(Object s) {
							String content = s.toString();
							JSONObject jsonObject1;
							try {
								jsonObject1 = new JSONObject(content);
								if (jsonObject1.getString("status").equals("success")) {
									// No intent is returned, so a caller that started this screen
									// for a result learns only that the album was added.
									TuiGuangMyAlbumAdd.this.setResult(RESULT_OK, null);
									finish();
								} else {
									Global.MakeText(TuiGuangMyAlbumAdd.this, jsonObject1.getString("msg"));
								}
							} catch (JSONException e) {
								// Reached when the reply is not JSON or lacks a status or msg key.
								Global.MakeText(TuiGuangMyAlbumAdd.this, "程序异常，请联系客服");
								e.printStackTrace();
							}
						}
						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							Global.MakeText(TuiGuangMyAlbumAdd.this, strMsg);
						}

					});
				}
			}
		});
		
		txtTitle = (EditText)findViewById(R.id.txtTitle);
		txtContent = (EditText)findViewById(R.id.txtContent);
		
	}
	
	/**
	 * params[0] is the URL to post to; the text fields are read when the task runs, not when it is
	 * created.
	 */
	private class FormPost extends AsyncTask<String, Void, JSONObject> {
		protected void onPreExecute() {
			showPostProgress(true);
		}
		@Override
		protected JSONObject doInBackground(String... params) {
			String httpurl = params[0];
			JSONObject jsonObject = null;
			List<BasicNameValuePair> p = new LinkedList<BasicNameValuePair>();
			String title = txtTitle.getText().toString().trim();
			String content = txtContent.getText().toString().trim();
			p.add(new BasicNameValuePair("team_id", user.getTeamId() + ""));
			p.add(new BasicNameValuePair("user_id", user.getUserId() + ""));
			p.add(new BasicNameValuePair("tokey", user.getTokey()));
			p.add(new BasicNameValuePair("title", title));
			p.add(new BasicNameValuePair("intro", content));
			jsonObject = MyHttp.HttpPostResponse(httpurl, p);
			return jsonObject;
		}
		protected void onPostExecute(JSONObject result) {
			closeProgress();
			// A null reply and an empty JSON object are both reported as a network failure.
			if (result != null && result.length() > 0) {
				try {
					if (result.getString("status").equals("success")) {
						TuiGuangMyAlbumAdd.this.setResult(RESULT_OK, null);
						finish();
					} else {
						Global.Message(TuiGuangMyAlbumAdd.this, result.getString("msg"));
					}
				} catch (JSONException e) {
					// Unlike the FinalHttp path, a malformed reply here is only logged and the
					// user sees no message.
					e.printStackTrace();
				}
			} else {
				Global.Message(TuiGuangMyAlbumAdd.this, "提交失败: 网络繁忙，请稍后尝试。");
			}
		}
	}
}
