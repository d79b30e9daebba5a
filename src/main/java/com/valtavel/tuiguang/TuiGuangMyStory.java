/*
 * Shows the signed-in user's story, a text block and two images, fetched from the server by a
 * single POST with the team and user ids. readData fills the three views from the response's data
 * object; init calls it once at start, and onActivityResult calls it again whenever a started
 * screen returns, so coming back from the editor shows the current version.
 */
package com.valtavel.tuiguang;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import org.json.JSONException;
import org.json.JSONObject;

public class TuiGuangMyStory extends BaseActivity {
	private static final int STATE_FINISH = 1;
	private static final int STATE_ERROR = -1;
	private ImageLoader imageLoader;
	private ImageView ImgTguangMy1;
	private ImageView ImgTguangMy2;
	private TextView imgTguangContent;
	private JSONObject myrow = null;
	StUser user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When isNet is false, init never runs, so no layout is set and no request is made.
		if (isNet) {
			this.init();
		}
	}

	/**
	 * 初始操作
	 */
	public void init() {
		this.setContentView(R.layout.tuiguang_mystory);

		// The user must be loaded before readData runs, because the request reads its team and
		// user ids.
		user = MyApplication.getInstance().getUser_2();

		TextView titleTextView = (TextView) findViewById(R.id.navTitle);
		titleTextView.setText("我的故事");

		this.ImgTguangMy1 = (ImageView) this.findViewById(R.id.imgTguangMy1);
		this.ImgTguangMy2 = (ImageView) this.findViewById(R.id.imgTguangMy2);
		this.imgTguangContent = (TextView) this.findViewById(R.id.imgTguangContent);

		Button leftView = (Button) findViewById(R.id.navBtnBack);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TuiGuangMyStory.this.finish();
			}
		});
		Button rightView = (Button) findViewById(R.id.navBtnEdit);
		View shareView = findViewById(R.id.navBtnShare);
		shareView.setVisibility(View.GONE);
		rightView.setVisibility(View.VISIBLE);
		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TuiGuangMyStory.this,
						TuiGuangMyStoryEdit.class);
				// onActivityResult does not check this request code or the result code.
				TuiGuangMyStory.this.startActivityForResult(intent, 100);
			}
		});

		imageLoader = new ImageLoader(this);
		// 读取数据
		this.readData();
	}

	/**
	 * 从编辑页面返回后重新读取数据
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The story is reloaded even when the editor returns without saving.
		this.readData();
	}

	private void readData() {
		FinalHttp fh = new FinalHttp();
		String url = "https://api.example/?m=career&a=my_story";
		AjaxParams params = new AjaxParams();
		params.put("team_id", "" + user.getTeamId());
		params.put("user_id", "" + user.getUserId());
		fh.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(Object t) {
				String strResult = t.toString();
				try {
					JSONObject myItem = new JSONObject(strResult);
					String status = myItem.getString("status");
					if (status.equals("success")) {
						// data holds a JSON object as a string, so it is parsed a second time to
						// read content, my1 and my2.
						myItem = new JSONObject(myItem.getString("data"));
						TuiGuangMyStory.this.imgTguangContent
								.setText(myItem.getString("content"));
						// my1 and my2 are passed to the image loader for the first and second
						// image views.
						TuiGuangMyStory.this.imageLoader.DisplayImage(
								myItem.getString("my1"), ImgTguangMy1);
						TuiGuangMyStory.this.imageLoader.DisplayImage(
								myItem.getString("my2"), ImgTguangMy2);
					} else {
						// On a non-success status the server's msg is shown and the views keep
						// whatever they showed before.
						Global.MakeText(TuiGuangMyStory.this,
								myItem.getString("msg"));
					}
				} catch (JSONException e) {
					// A parse error is only printed; the user sees no message.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Global.MakeText(TuiGuangMyStory.this, strMsg);
			}
		});
	}
}
