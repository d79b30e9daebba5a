/*
 * Shows a list of order records for the current team member. onCreate builds the adapter and an
 * empty row list, binds the list view, then posts the team and user ids to the server once. Each
 * entry of a successful reply's data array becomes one map keyed added_date, truename and icon.
 * These maps are appended to the shared list, which is handed to the adapter in one call; a failed
 * request only shows a toast.
 */
package com.valtavel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavel.adapter.ChatManageAdapter;
import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.sqlite.StUser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatManageActivity extends Activity {
	private ChatManageAdapter mAdapter;
	private ListView chat_manage_list;
	/**
	 * Row maps filled only by the request callback. The list is created in initObject, so
	 * initObject must run before getdata, and rows are appended but never cleared.
	 */
	private ArrayList<HashMap<String, String>> list;
	private StUser stUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_chat_manage);
		initObject();
		initView();
	}
	private void initObject() {
		stUser = MyApplication.getInstance().getUser_2();
		mAdapter = new ChatManageAdapter(ChatManageActivity.this);
		list = new ArrayList<HashMap<String, String>>();
	}
	private void initView() {
		((TextView)findViewById(R.id.navTitle)).setText("订单管理");
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ChatManageActivity.this.finish();
			}
		});
		// INVISIBLE rather than GONE hides the share button while it still takes up its space in
		// the header layout.
		findViewById(R.id.navBtnShare).setVisibility(View.INVISIBLE);
		chat_manage_list = (ListView)findViewById(R.id.chat_manage_list);
		chat_manage_list.setAdapter(mAdapter);
		getdata();
	}
	private void getdata() {
		FinalHttp fh = new FinalHttp();
		String url = "https://api.zxb.example/?m=Career&a=pay_order";
		AjaxParams params = new AjaxParams();
		// Concatenating with the empty string sends each id as text, so a team id of 7 is posted
		// as "7".
		params.put("team_id", ""+ stUser.getTeamId());
		params.put("user_id", ""+ stUser.getUserId());
		fh.post(url, params, new AjaxCallBack<Object>() {
			public void onStart() {
			}

			public void onSuccess(Object o) {
				String content = o.toString();
				try {
					JSONObject jsonObject1 = new JSONObject(content);
					// A reply whose status is anything but success is dropped without a message. A
					// missing status or data key, or a row lacking one of the three fields, throws
					// JSONException, which is only logged. Rows parsed before the failing one stay
					// in the list, but the adapter is not told about them.
					if (jsonObject1.getString("status").equals("success")) {
						JSONArray data_arr = new JSONArray(jsonObject1.getString("data"));
						for (int i = 0; i < data_arr.length(); i++) {
							JSONObject jbject1 = new JSONObject(data_arr.get(i).toString());
							HashMap<String, String> hash = new HashMap<>();
							hash.put("added_date", jbject1.getString("added_date"));
							hash.put("truename", jbject1.getString("truename"));
							hash.put("icon",jbject1.getString("icon"));
							list.add(hash);
						}
						// The adapter gets the list once, after the whole array is read. An empty
						// data array still passes the empty list.
						mAdapter.setCarDataChangeNotify(list);
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(ChatManageActivity.this, "无法访问服务器",Toast.LENGTH_SHORT).show();
			}
		});
	}
}
