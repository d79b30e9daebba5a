/*
 * Shows a list of users fetched from the server for the current user's team. Each row links to
 * that user's detail screen. onCreate creates the empty list mData, binds MyAdapter to the
 * ListView and then calls readData. readData posts the team id with the page number currenPage and
 * appends each returned record to mData as a map of string fields, then asks the adapter to
 * redraw. MyAdapter reads the same mData list, builds and caches one row view per position, and
 * opens TeamUserDetailActivity with the row's user_id and truename when the row's user button is
 * tapped.
 */
package com.valtavel.team;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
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

public class TeamShangXianActivity extends BaseActivity {
	MyAdapter adapter;
	ListView listview;
	StUser stUser = null;
	private ImageLoader imageLoader;
	/**
	 * Shared with MyAdapter: readData appends rows here and the adapter reads from it, so it has
	 * to exist before the adapter is first queried.
	 */
	private List<Map<String, Object>> mData;
	private int types = 1;
	private boolean isRefresh = false;
	private boolean isLoadMore = false;
	/**
	 * Page number sent as the query parameter p. Starts at 1, and readData steps it back by one
	 * when a page past the first comes back empty.
	 */
	private int currenPage = 1;

	AdapterView.OnItemClickListener listviewOnItemClickHandler = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item is the row's map from mData, as returned by MyAdapter.getItem.
			Map<String, Object> m = (Map) parent.getAdapter().getItem(position);
			String user_id = (String) m.get("user_id");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.listview_main_activity);

		// The logged-in user supplies the team id for the request, so this must be set before
		// readData runs.
		stUser = MyApplication.getInstance().getUser_2();
		((TextView) this.findViewById(R.id.navTitle)).setText("系统咨询线");

		Button btn_back = (Button) findViewById(R.id.navBtnBack);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.findViewById(R.id.navBtnShare).setVisibility(View.GONE);

		// Assigned before the adapter is created, because getCount and getItem dereference mData
		// directly.
		mData = getData();
		listview = (ListView) this.findViewById(R.id.listview);
		adapter = new MyAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(listviewOnItemClickHandler);
		// Called after the adapter is attached, so the callback's notifyDataSetChanged redraws the
		// bound list.
		readData();
	}

	private void readData() {
		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(
				this, 0);
		progressTaskHttpPost
		.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			@Override
							public void onComplete(JSONObject jsonObject) {
				// A null or empty response is treated as a network failure: nothing is added and a
				// fixed message is shown.
				if (jsonObject == null || jsonObject.length() <= 0) {
					Global.MakeText(TeamShangXianActivity.this, "网络异常，请联系管理员!");
				} else {
					try {
						if (jsonObject.getString("status").equals(
								"success")) {
							JSONArray json_arr = new JSONArray(
									jsonObject.getString("data"));
							int l = json_arr.length();
							for (int i = 0; i < l; i++) {
								// The try is per record, so a record missing any of the seven keys
								// is skipped while the others still load. For example, with three
								// records where the second lacks "city", two rows are added.
								try {
									JSONObject obj = json_arr
											.getJSONObject(i);
									Map<String, Object> map = new HashMap<String, Object>();

									map.put("user_id",
											obj.getString("user_id"));
									map.put("truename",
											obj.getString("truename"));
									map.put("icon",
											obj.getString("icon"));
									map.put("bbs_intro",
											obj.getString("bbs_intro"));
									map.put("province",
											obj.getString("province"));
									map.put("city",
											obj.getString("city"));
									map.put("member_num",
											obj.getString("member_num"));

									// Rows are appended, not replaced, so each successful call
									// adds to what is already shown.
									mData.add(map);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// Redraw only when the page had records. With no records, for example
							// currenPage 3 becomes 2, while page 1 stays 1.
							if (l > 0) {
								adapter.notifyDataSetChanged();
							} else {
								if (currenPage > 1) {
									currenPage--;
								}
							}

						} else {
							Global.Message(TeamShangXianActivity.this,
									jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		List<BasicNameValuePair> arrayList = new LinkedList<BasicNameValuePair>();

		// The team id is turned into a string by concatenating it with "".
		arrayList.add(new BasicNameValuePair("team_id", ""
				+ stUser.getTeamId()));

		progressTaskHttpPost.setParams(arrayList);

		progressTaskHttpPost.execute("https://api.service.example/?m=user&a=advisory_line&p="
				+ currenPage);
	}

	private List<Map<String, Object>> getData() {
		return new ArrayList<Map<String, Object>>();
	}

	/**
	 * Adapter over the activity's mData list, with its own ImageLoader for row icons.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ImageLoader imageLoader;
		/**
		 * Row views keyed by their position as a string, such as "0" or "1".
		 */
		HashMap<String, View> childs = new HashMap<String, View>();

		public MyAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			this.imageLoader = new ImageLoader(context);
		}

		/**
		 * The number of items in the list is the number of loaded entries.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return mData.size();
		}

		/**
		 * Returns the data map of the row at the given position.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return mData.get(position);
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Row views are cached per position; convertView is not reused.
			View v = childs.get(position + "");
			// A row is built only the first time its position is requested. Later calls return the
			// cached view as it is, without binding the data again, until removeAll clears the
			// cache.
			if (null == v) {
				v = mInflater.inflate(R.layout.team_listview_item2, null);

				ImageView img_icon = (ImageView) v.findViewById(R.id.img_icon);
				TextView txt_title = (TextView) v.findViewById(R.id.txt_title);
				TextView txt_info = (TextView) v.findViewById(R.id.txt_info);
				TextView txt_city = (TextView) v.findViewById(R.id.txt_city);

				// Values are stored as strings by readData; toString throws NullPointerException
				// if a key is absent from the map.
				final String user_id = mData.get(position).get("user_id").toString();
				final String truename = mData.get(position).get("truename").toString();

				txt_title.setText(truename);
				txt_info.setText(mData.get(position).get("bbs_intro").toString());
				txt_city.setText(mData.get(position).get("province").toString() + " "
						+ mData.get(position).get("city").toString());
				txt_info.setText(mData.get(position).get("bbs_intro").toString());
				String icon = mData.get(position).get("icon").toString();
				// The icon string from the server is passed to the ImageLoader, which fills
				// img_icon.
				this.imageLoader.DisplayImage(icon, img_icon);

				// user_id and truename are captured as finals so the listener can forward them as
				// extras to the detail screen.
				v.findViewById(R.id.btn_user).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View view) {

								Intent intent = new Intent(
										TeamShangXianActivity.this,
										TeamUserDetailActivity.class);
								intent.putExtra("user_id", user_id);
								intent.putExtra("truename", truename);
								startActivity(intent);
							}
						});

				// Caching under the position means the next call for this position skips
				// inflation.
				childs.put(position + "", v);
			}

			return v;
		}

		/**
		 * Clearing the cache makes the next getView for every position inflate and bind a fresh
		 * row.
		 */
		private void removeAll() {
			this.childs.clear();
		}

	}

}
