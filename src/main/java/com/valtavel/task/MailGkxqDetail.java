/*
 * Shows one customer demand record fetched from the server. onCreate stores the "id" extra and
 * builds the screen in init only when isNet is set. init wires the back and phone buttons and then
 * calls readData, which starts ProgressTask. ProgressTask fetches JSON in the background into the
 * shared users field and fills the text views on the UI thread. The phone row dials the "mobile"
 * value of users only after that object has loaded.
 */
package com.valtavel.task;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.layout.TopRightMenuAdapter;
import com.valtavel.sqlite.StUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 顾客需求详情
 */
public class MailGkxqDetail extends BaseActivity {

	private final static int STATE_FINISH = 1;
	private final static int STATE_ERROR = -1;
	/**
	 * Written by ProgressTask.doInBackground and read by onPostExecute and the phone click
	 * handler; it stays null until the fetch completes.
	 */
	private JSONObject users = null;
	private String id;
	
	StUser user;
	private TopRightMenuAdapter topRightMenuAdapter;
	ListView listViewMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "id" extra names the record and is placed straight into the query string that
		// readData builds.
		id = getIntent().getStringExtra("id");
		// When isNet is false, no layout is set and no request is sent.
		if (isNet) {
			init();
		}
	}

	public void init() {
		setContentView(R.layout.mail_gkxq_detail);
		TextView title = (TextView) findViewById(R.id.navTitle);
		title.setText("顾客需求");

		//初始化数据
		user = MyApplication.getInstance().getUser_2();

		RelativeLayout btnMobile = (RelativeLayout) this.findViewById(R.id.BtnMobile);
		btnMobile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks that arrive before the data, or while the object is empty, do nothing.
				if (users == null || users.length() <= 0) {

				} else {
					try {
						callPhone(users.getString("mobile"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		Button navBtnBack = (Button) this.findViewById(R.id.navBtnBack);
		navBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button navBtnShare = (Button) this.findViewById(R.id.navBtnShare);
		navBtnShare.setVisibility(View.INVISIBLE);

		// Must run after user is assigned above, because the request URL includes
		// user.getUserId().
		readData();
	}

	// 访问网络获取用户信息json字符窜
	private void readData() {	
		// The URL combines the current user's id and the record id; for example, user 12 and id
		// "5" give ...&user_id=12&id=5.
		new ProgressTask().execute("https://api.service.example/?m=career&a=customer_view&user_id="+user.getUserId()+"&id="+id);

	}

	private class ProgressTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

		@Override
		protected Integer doInBackground(String... datas) {
			// Runs off the UI thread and assigns the shared field so onPostExecute can read it;
			// the method only ever returns STATE_FINISH.
			users =  getMapdata2(datas[0]);
			return STATE_FINISH;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			switch (result) {
			case STATE_FINISH:
				try {
					// Each getString throws JSONException when its key is missing, which skips the
					// remaining fields, but closeProgress still runs after the catch.
					if(users.length() > 0){
						TextView txtGkxqTruename = (TextView) findViewById(R.id.txtGkxqTruename);
						txtGkxqTruename.setText(users.getString("truename"));  //称呼
						TextView txtGkxqAddtime = (TextView) findViewById(R.id.txtGkxqAddtime);  
						txtGkxqAddtime.setText(users.getString("date"));  //添加时间
						TextView txtGkxqMobile = (TextView) findViewById(R.id.txtGkxqMobile);
						txtGkxqMobile.setText(users.getString("mobile"));  //手机
						TextView txtGkxqQQ = (TextView) findViewById(R.id.txtGkxqQQ);
						txtGkxqQQ.setText(users.getString("qq"));  //QQ号
						TextView txtGkxqContent = (TextView) findViewById(R.id.txtGkxqContent);
						txtGkxqContent.setText(users.getString("content"));  //需求详情
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				closeProgress();
				break;
			default:
				break;
			}
		}
	}
	
	private void callPhone(String mobile){
		// ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel://"+mobile));
		startActivity(intent);
	}
	
	/**
	 * Builds a one-entry list whose map holds a "types" key, a title and a drawable resource id
	 * under "img", in the shape a menu adapter reads.
	 */
	private List<Map<String, Object>> getTopRightMenuData() {
		// 创建菜单
		List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();

			Map<String, Object> mapInsure = new HashMap<String, Object>();
			mapInsure.put("types", "jubao");
			mapInsure.put("title", "举报");
			mapInsure.put("img", R.drawable.menu_ico_map);
			mList.add(mapInsure);


		return mList;
	}
}
