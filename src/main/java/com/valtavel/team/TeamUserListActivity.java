/*
 * Shows a paged list of team users fetched by HTTP POST, with pull-down to reload from page 1 and
 * pull-up to append the next page. Both pull gestures and the automatic first load set a mode flag
 * and a page number, then call readData, which posts the current user's team id, user id, tokey
 * and the types extra and parses the reply into mData. The isrun flag lets only one request start
 * at a time, and the completion handler clears it. MyAdapter reads mData directly and caches one
 * inflated row per position, so a refresh must clear that cache along with mData.
 */
package com.valtavel.team;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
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
import com.valtavel.pullrefresh.PullToRefreshBase;
import com.valtavel.pullrefresh.PullToRefreshListView;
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

public class TeamUserListActivity extends BaseActivity {

	ListView listview;
	MyAdapter adapter;
	private ImageLoader imageLoader;
	StUser stUser = null;
	/**
	 * Taken from the types intent extra, default 0. It is sent with each request, and when it
	 * equals 1 rows leave the member count text as inflated and the team button does nothing.
	 */
	private int types=0;
	/**
	 * Shared row store: readData appends parsed rows here and MyAdapter reads it by position. It
	 * is cleared only when a refresh starts.
	 */
	private List<Map<String, Object>> mData;

	/**
	 * These flags tell the completion handler which pull started the request, so it can end the
	 * pull indicator and reset the flag.
	 */
	private boolean isRefresh = false;
	private boolean isLoadMore = false;
	/**
	 * Page number put in the request URL. It starts at 1, rises by one per pull-up and falls back
	 * by one when a later page fails or comes back empty.
	 */
	private int currenPage = 1;

	/**
	 * True from the moment a request is started until its completion handler runs, so a pull made
	 * meanwhile does not start a second request.
	 */
	private boolean isrun = false;

	// 下拉刷新控件需要
	private PullToRefreshListView mPullToRefreshView;
	private TextView noadd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_userlist_activity);
		noadd = (TextView)findViewById(R.id.noadd);
		// The stored user supplies the ids and tokey for every request, so it must be non-null
		// before readData runs.
		stUser = MyApplication.getInstance().getUser_2();
		
		types = getIntent().getIntExtra("types", 0);
		
		// 头部
		TextView navTitle = (TextView) findViewById(R.id.navTitle);
		navTitle.setText(getIntent().getStringExtra("nav_title"));
		Button navBtnBack = (Button) findViewById(R.id.navBtnBack);
		navBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TeamUserListActivity.this.finish();
			}
		});
		View navBtnShare = findViewById(R.id.navBtnShare);
		navBtnShare.setVisibility(View.GONE);
		
		// mData must exist before the adapter is built and before readData runs, because both read
		// it.
		mData = getData();
		
		// 下拉刷新控件需要
		mPullToRefreshView = (PullToRefreshListView) findViewById(R.id.tadayteam_pull_refresh_view);
		// BOTH enables both gestures, which arrive at onPullDownToRefresh and onPullUpToRefresh
		// below.
		mPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);

		// 下拉刷新时的提示文字
		mPullToRefreshView.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel("正在刷新...");
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setReleaseLabel(
				"松开刷新");
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setPullLabel(
				"下拉刷新");

		// 上拉加载时的提示文字
		mPullToRefreshView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("加载中...");
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"松开加载更多");
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setPullLabel(
				"上拉加载");

		// 下拉刷新动作
		mPullToRefreshView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					// 下拉刷新
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// 显示我们上次更新的时间（可选）
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Pull-down restarts from page 1, and readData then clears the old rows
						// before posting.
						if (isrun == false) {
							isrun = true;
							isRefresh = true;
							currenPage = 1;
							readData();
						}
					}

					// 上拉加载
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						if (isrun == false) {
							isrun = true;
							isLoadMore = true;
							// The page is advanced before the request, and the completion handler
							// undoes the step if that page fails or is empty, e.g. page 2 failing
							// sets it back to 1.
							currenPage = currenPage + 1;
							readData();
						}
					}

				});

		listview = mPullToRefreshView.getRefreshableView();
		adapter = new MyAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(listviewOnItemClickHandler);
		// 自动下拉刷新效果
		if (isrun == false) {
			isrun = true;
			isRefresh = true;
			currenPage = 1;
			readData();
		}

	}

	/**
	 * Starts one POST for currenPage and handles the reply in the completion listener. Callers set
	 * isrun, the mode flag and the page first.
	 */
	private void readData() {
		if (isRefresh == true) {
			// 清空数据adapter 再重新加载数据否则会重复数据
			if (mData.size() > 0) {
				mData.clear();
				// The cached row views must go too: MyAdapter reuses one view per position, so
				// without this position 0 would keep showing the old first user.
				adapter.removeAll();
				adapter.notifyDataSetChanged();
			}
		}
		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this, 0);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			public void onComplete(JSONObject jSONObject) {
				if (isRefresh == true) {
					isRefresh = false;
					mPullToRefreshView.onRefreshComplete();
				}
				if (isLoadMore == true) {
					isLoadMore = false;
					mPullToRefreshView.onRefreshComplete();
				}
				// A null or empty reply counts as a network failure: the flags are reset, the page
				// is stepped back and a message is shown.
				if (jSONObject == null || jSONObject.length() <= 0) {
					isrun = false;
					// 加载更多失败，页码退回，下次再取这一页（刷新时页码为1）
					if (currenPage > 1) {
						currenPage = currenPage - 1;
					}
					Global.MakeText(TeamUserListActivity.this, "网络异常，请联系管理员!");
					return;
				}
				try {
					// isrun is cleared before parsing, so a JSONException below still leaves the
					// next pull free to run.
					isrun = false;
					if (jSONObject.getString("status").equals("success")) {
						// The data field is read as a string and parsed again as an array. An
						// element missing any of the seven fields is logged and not added, and the
						// remaining elements still load.
						JSONArray tjJsonArray = new JSONArray(jSONObject.getString("data"));
						int _num = tjJsonArray.length();
						for (int i = 0; i < _num; i++) {
							try {
								JSONObject _JSONObject = tjJsonArray.getJSONObject(i);
								Map<String, Object> item = new HashMap<String, Object>();
								item.put("user_id", _JSONObject.getString("user_id"));
								item.put("truename",_JSONObject.getString("truename"));
								item.put("icon",_JSONObject.getString("icon"));
								item.put("bbs_intro",_JSONObject.getString("bbs_intro"));
								item.put("province",_JSONObject.getString("province"));
								item.put("city",_JSONObject.getString("city"));
								item.put("member_num",_JSONObject.getString("member_num"));
								mData.add(item);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// _num counts array elements including skipped ones, so a page whose
						// elements all fail to parse still hides the empty-state text.
						if (_num > 0) {
							adapter.notifyDataSetChanged();
							noadd.setVisibility(View.GONE);
						} else {
							// An empty page after a load-more steps the page back so the next pull
							// asks for the same page again, e.g. page 3 empty goes back to 2, and
							// the next pull requests 3 again. Page 1 is never stepped back.
							if (currenPage > 1) {
								currenPage = currenPage - 1;
							}
							noadd.setVisibility(View.VISIBLE);
						}
					} else {
						// A non-success status shows the server's msg and steps the page back,
						// leaving existing rows in place.
						Global.Message(TeamUserListActivity.this, jSONObject.getString("msg"));
						if (currenPage > 1) {
							currenPage = currenPage - 1;
						}
					}
				} catch (JSONException e) {
					// A reply without a status or data field, or with data that is not an array,
					// lands here, and the page is stepped back as for other failures.
					if (currenPage > 1) {
						currenPage = currenPage - 1;
					}
					e.printStackTrace();
				}
			}
		});
		List<BasicNameValuePair> nameValuePairs = new LinkedList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("team_id", ""+stUser.getTeamId()));
		nameValuePairs.add(new BasicNameValuePair("user_id", ""+stUser.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		nameValuePairs.add(new BasicNameValuePair("types", ""+types));
		progressTaskHttpPost.setParams(nameValuePairs);
		// The page goes in the query string while the other values are posted as form pairs.
		progressTaskHttpPost.execute("https://api.app.example/?m=team&a=user_list2&p=" + currenPage);
	}

	private List<Map<String, Object>> getData() {
		// Returns a new empty mutable list that readData fills.
		return new ArrayList<Map<String, Object>>();
	}

	AdapterView.OnItemClickListener listviewOnItemClickHandler = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			@SuppressWarnings("rawtypes")
			Map map = (Map) parent.getAdapter().getItem(position);
			String referid = (String) map.get("user_id");
		}
	};
	
	public class MyAdapter extends BaseAdapter {
		/**
		 * Row views keyed by the position as a string. Each position is inflated and bound once,
		 * then returned unchanged on later calls, and the passed-in convertView is ignored.
		 */
		HashMap<String, View> childs = new HashMap<String, View>();
		private LayoutInflater mInflater;
		private ImageLoader imageLoader;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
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
		public long getItemId(int arg0) {
			// The row position doubles as its id.
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// 每个位置的视图只创建一次并缓存
			convertView = childs.get("" + position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.team_listview_item, null);
				ImageView img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
				TextView txt_title = (TextView) convertView.findViewById(R.id.txt_title);
				TextView txt_info = (TextView) convertView.findViewById(R.id.txt_info);
				TextView txt_city = (TextView) convertView.findViewById(R.id.txt_city);
				TextView txt_num = (TextView) convertView.findViewById(R.id.txt_num);
				
				// Values are captured as final locals so the click listeners keep this row's user
				// after the view is cached.
				final String user_id = mData.get(position).get("user_id").toString();
				final String truename = mData.get(position).get("truename").toString();
				final String member_num = mData.get(position).get("member_num").toString();
				
				txt_title.setText(truename);
				txt_info.setText(mData.get(position).get("bbs_intro").toString());
				txt_city.setText(mData.get(position).get("province").toString()+" "+mData.get(position).get("city").toString());
				txt_info.setText(mData.get(position).get("bbs_intro").toString());
				// When types is 1 the member count is left unset.
				if (types != 1) {
					txt_num.setText(mData.get(position).get("member_num").toString());
				}
				
				String icon = mData.get(position).get("icon").toString();
				imageLoader.DisplayImage(icon, img_icon);
				
				convertView.findViewById(R.id.btn_user).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(TeamUserListActivity.this, TeamUserDetailActivity.class);
						intent.putExtra("user_id", user_id);
						intent.putExtra("truename", truename);
						startActivity(intent);
					}
				});
				convertView.findViewById(R.id.btn_user_team).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Opens TeamParentListActivity only when types is not 1 and the member
						// count string is not exactly "0"; otherwise the tap does nothing.
						if(types != 1 && !member_num.equals("0")){
							Intent intent = new Intent(TeamUserListActivity.this, TeamParentListActivity.class);
							intent.putExtra("user_id", user_id);
							intent.putExtra("truename", truename);
							startActivity(intent);
						}
					}
				});
								
				// Stored after binding, so later getView calls for this position skip inflation
				// and binding.
				childs.put("" + position, convertView);
			}
			return convertView;
		}

		/**
		 * Called only by readData when a refresh clears mData, so every position is inflated and
		 * bound again from the new rows.
		 */
		private void removeAll() {
			childs.clear();
		}
	}
	
}
