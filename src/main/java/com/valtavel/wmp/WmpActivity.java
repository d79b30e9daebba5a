/*
 * Shows the user's micro business card hub. On creation it posts the stored user's team id, user
 * id and token to the card endpoint. On a success reply it keeps the returned card URL and only
 * then wires the preview, QR-code and manage buttons to onClick. Preview opens that URL in
 * WebViewPreview, QR code passes it to WmpQrcodeActivity under "wmp_url", and manage opens
 * WmpManageActivity.
 */
package com.valtavel.wmp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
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
 * 微名片
 */
public class WmpActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Current user, read once in onCreate; readData and the preview title both depend on it being
	 * set first.
	 */
	private StUser stUser = null;
	/**
	 * Card URL taken from the server reply; it stays empty until readData succeeds.
	 */
	private String wmpUrl = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wmp_activity_main);
		stUser = MyApplication.getInstance().getUser_2();
		
		((TextView) findViewById(R.id.navTitle)).setText("微名片");
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		//隐藏
		findViewById(R.id.navBtnShare).setVisibility(View.INVISIBLE);
		
		readData();
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_preview:{
			Intent it = new Intent(WmpActivity.this, WebViewPreview.class);
			// The page title is the user's real name followed by the card suffix.
			it.putExtra("navtitle", stUser.getTruename()+"的微名片");
			it.putExtra("url", this.wmpUrl);
			startActivity(it);
			break;
		}
		case R.id.btn_qrcode:{
			Intent it = new Intent(WmpActivity.this, WmpQrcodeActivity.class);
			it.putExtra("wmp_url", this.wmpUrl);
			startActivity(it);
			break;
		}
		case R.id.btn_manage:{
			Intent it = new Intent(WmpActivity.this, WmpManageActivity.class);
			startActivity(it);
			break;
		}
		default:
			break;
		}
		
	}

	/**
	 * 加载数据
	 */
	public void readData() {
		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this,2);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {			
			@Override
			public void onComplete(JSONObject result) {
				// A null or empty result is treated as a network failure and only shows a toast.
				if (result != null && result.length() > 0) {
					try {
						if (result.getString("status").equals("success")) {
							// The "data" field carries JSON as a string, so it is read as a string
							// and parsed a second time.
							JSONObject data = new JSONObject(result.getString("data"));
							wmpUrl = data.getString("url");
							
							// Listeners are attached here rather than in onCreate, so the three
							// buttons do nothing until a URL exists; a failed or non-success reply
							// leaves them inert.
							findViewById(R.id.btn_preview).setOnClickListener(WmpActivity.this);
							findViewById(R.id.btn_qrcode).setOnClickListener(WmpActivity.this);
							findViewById(R.id.btn_manage).setOnClickListener(WmpActivity.this);
							
						} else {
							// On a non-success status the server's "msg" text is shown as a toast.
							Global.MakeText(WmpActivity.this, result.getString("msg"));
						}
					} catch (JSONException e) {
						// A missing key or malformed data lands here and shows a generic error
						// toast.
						Global.MakeText(WmpActivity.this, "程序异常，请联系客服");
						e.printStackTrace();
					}
				} else {
					Global.MakeText(WmpActivity.this, "网络异常，请联系管理员!");
				}
			}
		});
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		// Ids are concatenated with an empty string so they are sent as text.
		params.add(new BasicNameValuePair("team_id", ""+stUser.getTeamId()));
		params.add(new BasicNameValuePair("user_id", ""+stUser.getUserId()));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		progressTaskHttpPost.setParams(params);
		progressTaskHttpPost.execute(new String[]{"https://api.app.example/?m=mp&a=create"});
		
	}
	
}
