/*
 * Turns the news-add form into an edit form for the item whose id comes in the intent extra "id".
 * On create, when isNet holds, it retitles the screen and posts the user's team, user and tokey
 * values with that id to the my_news_one call. It then fills the title, content and picture from
 * the reply's data object. Saving goes through the inherited submit path, which submitUrl points
 * at the update_news call for the same id.
 */
package com.valtavel.tuiguang;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one of the user's news items (extra "id"): the add form, filled from the server and saved
 * back to the same item.
 */
public class TuiGuangMyNewsEdit extends TuiGuangMyNewsAdd {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When isNet is false, neither the title nor the fields are touched.
		if (isNet) {
			((TextView) findViewById(R.id.navTitle)).setText("编辑资讯");
			readData();
		}
	}

	@Override
	protected String submitUrl() {
		// Uses the same extra as readData, so the save updates the item that was loaded.
		return "https://api.app.example/?m=career&a=update_news&id=" + getIntent().getStringExtra("id");
	}

	private void readData() {
		StUser user = MyApplication.getInstance().getUser_2();
		AjaxParams params = new AjaxParams();
		params.put("team_id", user.getTeamId() + "");
		params.put("user_id", user.getUserId() + "");
		params.put("tokey", user.getTokey() + "");
		params.put("id", getIntent().getStringExtra("id"));
		new FinalHttp().post("https://api.app.example/?m=career&a=my_news_one", params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				try {
					JSONObject json = new JSONObject(t.toString());
					// Only a status of exactly "success" fills the form; any other status shows
					// the server's msg through Global.Message.
					if (json.getString("status").equals("success")) {
						// data is read back as text and parsed into its own object.
						JSONObject data = new JSONObject(json.getString("data"));
						((EditText) findViewById(R.id.txtNewsTitle)).setText(data.getString("title"));
						((EditText) findViewById(R.id.txtNewsContent)).setText(data.getString("content"));
						new ImageLoader(TuiGuangMyNewsEdit.this).DisplayImage(data.getString("pic"), (ImageView) findViewById(R.id.imgNewsPic));
					} else {
						Global.Message(TuiGuangMyNewsEdit.this, json.getString("msg"));
					}
				} catch (JSONException e) {
					Global.MakeText(TuiGuangMyNewsEdit.this, "程序异常，请联系客服");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Global.MakeText(TuiGuangMyNewsEdit.this, "网络异常，请检查网络连接!");
			}
		});
	}
}
