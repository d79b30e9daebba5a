/*
 * Lists customer requests for the current user and opens a detail screen for a tapped row.
 * initView binds the adapter, installs the click handler and posts one request with fixed paging
 * values. Each entry of the reply's data array becomes one map carrying added_date, truename,
 * icon, id and content; these are appended to the shared list and passed to the adapter. Tapping a
 * row reads that row's id back from the adapter and starts MailGkxqDetail with it as the "id"
 * extra.
 */
package com.valtavel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavel.adapter.ChatRequireAdapter;
import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.sqlite.StUser;
import com.valtavel.task.MailGkxqDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRequireActivity extends Activity {
	private ChatRequireAdapter mAdapter;
	private ListView chat_require_list;
	/**
	 * Filled only by getdata's callback, which appends without clearing; getdata runs once per
	 * onCreate through initView.
	 */
	private ArrayList<HashMap<String, String>> list;
	private StUser stUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_chat_require);
		initObject();
		initView();
	}

	private void initObject() {
		stUser = MyApplication.getInstance().getUser_2();
		mAdapter = new ChatRequireAdapter(ChatRequireActivity.this);
		list = new ArrayList<HashMap<String, String>>();
	}

	private void initView() {
		((TextView) findViewById(R.id.navTitle)).setText("顾客需求");
		findViewById(R.id.navBtnBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ChatRequireActivity.this.finish();
					}
				});
		findViewById(R.id.navBtnShare).setVisibility(View.INVISIBLE);
		chat_require_list = (ListView) findViewById(R.id.chat_require_list);
		chat_require_list.setAdapter(mAdapter);
		// The listener is a field initializer, so it already exists when the activity is
		// constructed, before onCreate registers it here.
		chat_require_list
				.setOnItemClickListener(listviewOnItemClickHandler);
		getdata();
	}

	private void getdata() {
		FinalHttp fh = new FinalHttp();
		String url = "https://api.zxb.example/?m=career&a=customer";
		AjaxParams params = new AjaxParams();
		// num and p are sent as the fixed strings "100" and "1", and this screen issues only this
		// single request with them.
		params.put("num", "100");
		params.put("user_id", "" + stUser.getUserId());
		params.put("p", "1");
		fh.post(url, params, new AjaxCallBack<Object>() {
			public void onStart() {
			}

			public void onSuccess(Object o) {
				String content = o.toString();
				try {
					JSONObject jsonObject1 = new JSONObject(content);
					// Any status other than success is dropped silently. A JSONException from a
					// missing key is only logged, and rows added before that point stay in the
					// list without the adapter being notified.
					if (jsonObject1.getString("status").equals("success")) {
						JSONArray data_arr = new JSONArray(jsonObject1
								.getString("data"));
						for (int i = 0; i < data_arr.length(); i++) {
							JSONObject jbject1 = new JSONObject(data_arr.get(i)
									.toString());
							HashMap<String, String> hash = new HashMap<>();
							hash.put("added_date",
									jbject1.getString("added_date"));
							hash.put("truename", jbject1.getString("truename"));
							hash.put("icon", jbject1.getString("icon"));
							// The id is kept as the server's string so the click handler can pass
							// it on unchanged.
							hash.put("id", jbject1.getString("id"));
							hash.put("content", jbject1.getString("content"));
							list.add(hash);
						}
						mAdapter.setCarDataChangeNotify(list);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(ChatRequireActivity.this, "无法访问服务器",
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	AdapterView.OnItemClickListener listviewOnItemClickHandler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView< ? > adapterView , View view , int position , long l) {
			// The cast relies on the adapter's getItem returning the row map it was given. No
			// header rows are added to this list view, so position maps straight to the adapter's
			// index.
			@SuppressWarnings("unchecked")
			Map<String , String > map = ( Map<String , String > ) adapterView.getAdapter()
					.getItem(position);
			// Every row came from the loop above, which throws rather than add a row lacking id,
			// so id holds the server's value.
			String id=map.get("id");
			Intent intent=new Intent(ChatRequireActivity.this,MailGkxqDetail.class);
			intent.putExtra("id", id);
			startActivity(intent);
		}
	};
}
