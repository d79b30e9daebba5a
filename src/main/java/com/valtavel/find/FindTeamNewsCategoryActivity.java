package com.valtavel.find;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks a news category of the extra "types"; the current one (extra "id") is ticked. Returns the
 * chosen "id" and "title".
 */
public class FindTeamNewsCategoryActivity extends BaseActivity {
	private final List<JSONObject> mData = new ArrayList<JSONObject>();
	private BaseAdapter adapter;
	private int currentId;

	protected String categoryUrl() {
		return "https://api.app.example/?m=find&a=news_category";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_category);
		currentId = getIntent().getIntExtra("id", 0);
		((TextView) findViewById(R.id.navTitle)).setText("选择分类");
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		ListView listview = (ListView) findViewById(R.id.listview);
		adapter = new BaseAdapter() {
			public int getCount() {
				return mData.size();
			}

			public Object getItem(int position) {
				return mData.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(FindTeamNewsCategoryActivity.this).inflate(R.layout.listview_city_itme, parent, false);
				}
				JSONObject item = mData.get(position);
				((TextView) convertView.findViewById(R.id.title)).setText(item.optString("title"));
				((RadioButton) convertView.findViewById(R.id.radio)).setChecked(item.optInt("id") == currentId);
				return convertView;
			}
		};
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("id", mData.get(position).optInt("id"));
				data.putExtra("title", mData.get(position).optString("title"));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		readData();
	}

	private void readData() {
		StUser stUser = MyApplication.getInstance().getUser_2();
		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this, 0);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			public void onComplete(JSONObject jsonObject) {
				if (jsonObject != null && jsonObject.length() > 0) {
					try {
						if (jsonObject.getString("status").equals("success")) {
							JSONArray data = new JSONArray(jsonObject.getString("data"));
							for (int i = 0; i < data.length(); i++) {
								mData.add(data.getJSONObject(i));
							}
							adapter.notifyDataSetChanged();
						} else {
							Global.Message(FindTeamNewsCategoryActivity.this, jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Global.MakeText(FindTeamNewsCategoryActivity.this, "网络异常，请联系管理员!");
				}
			}
		});
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("types", getIntent().getStringExtra("types") + ""));
		progressTaskHttpPost.setParams(params);
		progressTaskHttpPost.execute(categoryUrl());
	}
}
