/*
 * Lets the user pick a province and then a city from two spinners filled by server requests, and
 * posts the choice back to the server. onCreate takes the current province and city names from the
 * intent, viewinit wires the buttons and spinners, and readData loads provinces, selects the one
 * whose title matches the passed name (or the first), then calls readData2 to load that province's
 * cities the same way. The ids and names are shared fields that spinner callbacks overwrite and
 * submit sends, finishing with RESULT_OK on success. Both adapters read mData and mData2 directly,
 * so those lists are changed in place and followed by notifyDataSetChanged.
 */
package com.valtavel.me;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeFormCity extends BaseActivity {

	/**
	 * Logged-in user whose team id, user id and tokey are added to every request this screen
	 * sends.
	 */
	private StUser stUser = null; // 我
	MyProvinceAdapter provinceAdapter;
	MyCityAdapter cityAdapter;
	/**
	 * Row of the province in mData; -1 means no title matched the intent's name yet, and readData
	 * then falls back to row 0.
	 */
	private int provinceCurrenPosition = -1;
	/**
	 * Same for cities; the province listener resets it to 0 before reloading cities for a newly
	 * picked province.
	 */
	private int cityCurrenPosition = -1;
	/**
	 * Zero means nothing chosen; the submit button refuses to send while either id is 0.
	 */
	private int province_id;
	private int city_id;
	/**
	 * Start as the names passed in the intent and are compared with server titles to find the
	 * preselected rows; afterwards they hold the chosen titles, which submit sends next to the
	 * ids.
	 */
	private String province;
	private String city;
	// 省份
	private List<Map<String, Object>> mData;
	Spinner Sprovince;
	// 城市
	private List<Map<String, Object>> mData2;
	Spinner Scity;

	/**
	 * Keeps a row's views on the row itself via setTag, so a recycled row is filled without
	 * another findViewById; both adapters use it.
	 */
	public final class ViewHolder {
		public TextView title;// 标题
		public RadioButton radio;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_form_city);
		province = this.getIntent().getStringExtra("province");
		city = this.getIntent().getStringExtra("city");
		// Must be set before viewinit, because viewinit ends with readData, which reads stUser for
		// the request parameters.
		stUser = MyApplication.getInstance().getUser_2();
		// 初始化
		viewinit();
	}

	// 省份下拉框的首次选中回调不处理
	private boolean isFirst = true;

	// 初始化UI
	private void viewinit() {
		((TextView) findViewById(R.id.navTitle)).setText("所在地区");
		findViewById(R.id.navBtnBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});

		((Button) findViewById(R.id.navBtnShare)).setVisibility(View.GONE);
		Button navBtnSubmit = (Button) findViewById(R.id.navBtnSubmit);
		navBtnSubmit.setVisibility(View.VISIBLE);
		navBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Province is checked before city, so with neither chosen only the province
				// message appears.
				if (province_id == 0) {
					Global.MakeText(MeFormCity.this, "请选择省份");
				} else if (city_id == 0) {
					Global.MakeText(MeFormCity.this, "请选择城市");
				} else {
					submit();
				}
			}
		});

		// 省份
		mData = getData();
		// The adapter reads mData on every call, so mData has to exist first; it stays empty until
		// readData fills it.
		this.provinceAdapter = new MyProvinceAdapter(this);
		Sprovince = (Spinner) findViewById(R.id.province);
		Sprovince.setAdapter(provinceAdapter);

		Sprovince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				// The first province callback comes from the initial selection, and readData
				// already loads cities for that province. Skipping it, and any callback for the
				// province already chosen, keeps the city list from being requested twice and the
				// preselected city from being wiped.
				if (isFirst == true || province_id == Integer.parseInt((String) ((Map) adapterView.getAdapter().getItem(position)).get("id"))) {
					isFirst = false;
				} else {
					String id = (String) ((Map) adapterView.getAdapter().getItem(position))
							.get("id");
					String title = (String) ((Map) adapterView.getAdapter().getItem(position))
							.get("title");
					province_id = Integer.parseInt(id);
					province = title;
					provinceAdapter.notifyDataSetChanged();
					// Clearing the city here keeps a city from the old province from being
					// submitted with the new province id.
					city_id = 0;
					city = "";
					cityCurrenPosition = 0;
					// readData2 empties the city list and asks the server for cities of the new
					// province_id.
					readData2();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// 城市
		mData2 = getData();
		this.cityAdapter = new MyCityAdapter(this);
		Scity = (Spinner) findViewById(R.id.city);
		Scity.setAdapter(cityAdapter);
		Scity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				// Unlike the province spinner there is no first-call guard; the initial callback
				// just rewrites city_id and city with the row already selected.
				String id = (String) ((Map) adapterView.getAdapter().getItem(position))
						.get("id");
				String title = (String) ((Map) adapterView.getAdapter().getItem(position))
						.get("title");
				city_id = Integer.parseInt(id);
				city = title;
				cityAdapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// 获取数据
		readData();
	}

	// 初始化数据字典
	private List<Map<String, Object>> getData() {
		// Returns a new mutable list on each call, so mData and mData2 never share storage.
		return new ArrayList<Map<String, Object>>();
	}

	// 获取省份名称与id
	private void readData() {
		ProgressTaskHttpPost task = new ProgressTaskHttpPost(this, 0);
		task.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject result) {
				// A null or empty reply is treated as a network failure and only shows a toast.
				if (result != null && result.length() > 0) {
					try {
						String status = result.getString("status");
						if (status.equals("success")) {
							JSONArray jsonArray = new JSONArray(
									result.getString("data"));
							int n = jsonArray.length();
							for (int i = 0; i < n; i++) {
								JSONObject json = jsonArray.getJSONObject(i);
								int id = json.getInt("province_id");
								String title = json.getString("topic");
								Map<String, Object> item = new HashMap<String, Object>();
								// Ids are stored as strings, so the listeners and the fallback
								// below convert them back with Integer.parseInt.
								item.put("id", "" + id);
								item.put("title", title);
								mData.add(item);

								// Match is by exact title; if several rows share the title, the
								// last one wins because later rows overwrite the position.
								// Example: name "B" with titles A, B, C gives position 1 and B's
								// id.
								if (!Global.isEmpty(province)) {
									if (province.equals(title)) {
										provinceCurrenPosition = i;
										province_id = id;
									}
								}
							}
							// With no provinces, province_id stays 0 and no cities are requested,
							// so submit stays blocked.
							if (n > 0) {
								if (provinceCurrenPosition == -1) {
									provinceCurrenPosition = 0;
									province_id = Integer.parseInt(mData.get(0)
											.get("id").toString());
									province = mData.get(0).get("title")
											.toString();
								}
								// This selection can fire the province listener; its isFirst guard
								// keeps that callback from reloading cities a second time.
								Sprovince.setSelection(provinceCurrenPosition);
								provinceAdapter.notifyDataSetChanged();
								// Cities are requested only after provinces succeed, since the
								// request carries province_id.
								readData2();
							}
						} else {
							String msg = result.getString("msg");
							Global.Message(MeFormCity.this, msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Global.MakeText(MeFormCity.this, "程序异常，请联系客服");
					}
				} else {
					Global.MakeText(MeFormCity.this, "网络异常，请联系管理员!");
				}
			}
		});// END:task.setOnCompleteListener

		List<BasicNameValuePair> nameValuePairs = new LinkedList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("team_id", ""
				+ stUser.getTeamId()));
		nameValuePairs.add(new BasicNameValuePair("user_id", ""
				+ stUser.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		task.setParams(nameValuePairs);
		task.execute(new String[] { "https://api.app.example"
				+ "/?m=index&a=province" });
	}

	// 获取所选省份下的城市名称与id
	private void readData2() {
		// Old cities are removed and the spinner refreshed before the request, so the previous
		// province's cities are not shown while waiting.
		if (mData2.size() > 0) {
			mData2.clear();
			cityAdapter.notifyDataSetChanged();
		}
		ProgressTaskHttpPost task = new ProgressTaskHttpPost(this, 0);
		task.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject result) {
				if (result != null && result.length() > 0) {
					try {
						String status = result.getString("status");
						if (status.equals("success")) {
							JSONArray jsonArray = new JSONArray(
									result.getString("data"));
							int n = jsonArray.length();
							for (int i = 0; i < n; i++) {
								JSONObject json = jsonArray.getJSONObject(i);
								int id = json.getInt("city_id");
								String title = json.getString("topic");
								Map<String, Object> item = new HashMap<String, Object>();
								item.put("id", "" + id);
								item.put("title", title);
								mData2.add(item);
								// Same title matching as for provinces; an empty city name, as
								// after a province change, matches nothing.
								if (!Global.isEmpty(city)) {
									if (city.equals(title)) {
										cityCurrenPosition = i;
										city_id = id;
									}
								}
							}
							// An empty city list leaves the spinner empty and the previous city_id
							// value untouched.
							if (n > 0) {
								if (cityCurrenPosition == -1) {
									cityCurrenPosition = 0;
									city_id = Integer.parseInt(mData2.get(0)
											.get("id").toString());
									city = mData2.get(0).get("title")
											.toString();
								}
								Scity.setSelection(cityCurrenPosition);
								cityAdapter.notifyDataSetChanged();
							}
						} else {
							String msg = result.getString("msg");
							Global.Message(MeFormCity.this, msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Global.MakeText(MeFormCity.this, "程序异常，请联系客服");
					}
				} else {
					Global.MakeText(MeFormCity.this, "网络异常，请联系管理员!");
				}
			}
		});// END:task.setOnCompleteListener

		List<BasicNameValuePair> nameValuePairs = new LinkedList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("team_id", ""
				+ stUser.getTeamId()));
		nameValuePairs.add(new BasicNameValuePair("user_id", ""
				+ stUser.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		nameValuePairs
				.add(new BasicNameValuePair("province_id", "" + province_id));
		task.setParams(nameValuePairs);
		task.execute(new String[] { "https://api.app.example"
				+ "/?m=index&a=city" });
	}

	// 提交表单数据
	private void submit() {
		ProgressTaskHttpPost task = new ProgressTaskHttpPost(this, 1);
		task.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject result) {
				if (result != null && result.length() > 0) {
					try {
						String status = result.getString("status");
						if (status.equals("success")) {
							// The caller learns of the update through RESULT_OK; on any failure
							// the screen stays open so the user can retry.
							setResult(RESULT_OK);
							finish();
						} else {
							String msg = result.getString("msg");
							Global.Message(MeFormCity.this, msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Global.MakeText(MeFormCity.this, "程序异常，请联系客服");
					}
				} else {
					Global.MakeText(MeFormCity.this, "网络异常，请联系管理员!");
				}
			}
		});// END:task.setOnCompleteListener

		List<BasicNameValuePair> nameValuePairs = new LinkedList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("team_id", ""
				+ stUser.getTeamId()));
		nameValuePairs.add(new BasicNameValuePair("user_id", ""
				+ stUser.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		// Both names and ids are sent, taken from the fields as they stand when the button is
		// pressed.
		nameValuePairs.add(new BasicNameValuePair("province", "" + province)); // 省份
		nameValuePairs
				.add(new BasicNameValuePair("province_id", "" + province_id)); // 省份
																				// id
		nameValuePairs.add(new BasicNameValuePair("city", "" + city)); // 城市
		nameValuePairs.add(new BasicNameValuePair("city_id", "" + city_id)); // 城市
																			// id
		task.setParams(nameValuePairs);
		task.execute(new String[] { "https://api.app.example"
				+ "/?m=team&a=user_city_update" });
	}

	// 省份
	public class MyProvinceAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyProvinceAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listview_city_itme,
						null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.radio = (RadioButton) convertView
						.findViewById(R.id.radio);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The row layout's radio button is hidden, leaving only the title visible.
			holder.radio.setVisibility(View.GONE);
			holder.title.setText((String) mData.get(position).get("title"));
			return convertView;
		}
	}

	// 城市
	public class MyCityAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyCityAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData2.size();
		}

		@Override
		public Object getItem(int position) {
			return mData2.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listview_city_itme,
						null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.radio = (RadioButton) convertView
						.findViewById(R.id.radio);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.radio.setVisibility(View.GONE);
			holder.title.setText((String) mData2.get(position).get("title"));
			return convertView;

		}
	}
}
