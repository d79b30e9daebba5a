/*
 * Lists the members under one parent user, paged from the server in a pull-to-refresh list.
 * onCreate, pulling down and typing in the keyword box all reset to page 1 and set isRefresh,
 * while pulling up increments currenPage and sets isLoadMore. All of these call readData, which
 * posts the query and appends parsed rows to mData, the list that MyAdapter renders. isrun stops
 * the pull gestures from starting a second request, and lastRequest lets only the newest request's
 * reply change state. Each row opens a member detail screen or, when its member count is not "0",
 * another instance of this activity for that member's team.
 */
package com.valtavel.team;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.pullrefresh.PullToRefreshBase;
import com.valtavel.pullrefresh.PullToRefreshListView;
import com.valtavel.sqlite.StUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamParentListActivity extends BaseActivity {

	private PullToRefreshListView mPullToRefreshView;
	private List<Map<String, Object>> mData;
	ListView listview;
	MyAdapter adapter;
	private StUser stUser;
	/**
	 * Set for a page-1 load; the success handler clears mData only when this flag is true, so a
	 * refresh replaces rows instead of appending to them.
	 */
	private boolean isRefresh = false;
	/**
	 * Set for a next-page load and cleared when the reply arrives, so the footer's
	 * onRefreshComplete runs once.
	 */
	private boolean isLoadMore = false;
	/**
	 * One-based page number, sent as the p query parameter.
	 */
	private int currenPage = 1;
	/**
	 * True while a request is outstanding; the pull handlers start no new request until a reply or
	 * a failure clears it.
	 */
	private boolean isrun = false;
	private int lastRequest = 0;// 最后发出的请求序号，之前请求的回复不再处理
	/**
	 * Holds the launching intent: its "nav_title" extra becomes the title and its "user_id" extra
	 * is sent as parent_id.
	 */
	private Intent mintent;
	EditText txt_keywords;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mintent = this.getIntent();

		setContentView(R.layout.team_search_activity);

		TextView title = (TextView) this.findViewById(R.id.navTitle);
		title.setText(mintent.getStringExtra("nav_title"));// 修改title
		this.findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.findViewById(R.id.navBtnShare).setVisibility(View.INVISIBLE);

		txt_keywords = (EditText) this.findViewById(R.id.txt_keywords);
		txt_keywords.addTextChangedListener(watcher);

		stUser = MyApplication.getInstance().getUser_2();

		mData = getData();

		// 绑定listview
		mPullToRefreshView = (PullToRefreshListView) this.findViewById(R.id.team_search_pull_refresh_view);
		// BOTH enables pull-down refresh and pull-up load more; proxy (true, false) sets the
		// header labels and proxy (false, true) sets the footer labels.
		mPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新");
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setRefreshingLabel("加载中...");
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多");
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");

		mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			// 下拉刷新
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// The gesture is ignored while isrun is set.
				if (isrun == false) {
					isrun = true;
					isRefresh = true;
					currenPage = 1;
					readData(txt_keywords.getText().toString().trim());
				}
			}

			// 上拉 直接加载更多
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (isrun == false) {
					isrun = true;
					isLoadMore = true;
					// The page advances before the request is sent; readData's handlers step it
					// back when the page comes back empty or the request fails.
					currenPage++;
					readData(txt_keywords.getText().toString().trim());
				}
			}
		});

		listview = mPullToRefreshView.getRefreshableView();

		adapter = new MyAdapter(this);

		listview.setAdapter(adapter);
		listview.setOnItemClickListener(listviewOnItemClickHandler);

		// isrun starts false, so creation always loads page 1 with an empty keyword.
		if (isrun == false) {
			isrun = true;
			isRefresh = true;
			currenPage = 1;
			readData("");
		}
	}

	// 初始化数据
	private List<Map<String, Object>> getData() {
		return new ArrayList<Map<String, Object>>();
	}

	// 获取销售员列表数据
	private void readData(String keywords) {
		// Each call takes a new sequence number. For example, if typing starts request 4 while
		// request 3 is still pending, request 3's reply is dropped.
		final int request = ++lastRequest;
		FinalHttp fh = new FinalHttp();
		String url = "https://api.service.example/?m=team&a=user_list&p=" + currenPage;

		AjaxParams params = new AjaxParams();
		params.put("team_id", stUser.getTeamId()+"");
		params.put("user_id", stUser.getUserId()+"");
		params.put("tokey", stUser.getTokey());
		params.put("keywords", keywords+"");
		// A missing "user_id" extra concatenates to the string "null", so the parameter is never
		// absent.
		params.put("parent_id", mintent.getStringExtra("user_id")+"");

		fh.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(Object data) {
				if (request != lastRequest) {
					return;
				}
				// On a refresh the old rows are cleared before the body is parsed, so a reply
				// whose status is not "success" leaves the list empty.
				if (isRefresh) {
					mData.clear();
					adapter.notifyDataSetChanged();
					isRefresh = false;
					mPullToRefreshView.onRefreshComplete();
				}
				if (isLoadMore) {
					isLoadMore = false;
					mPullToRefreshView.onRefreshComplete();
				}
				String jsonMessage = data.toString();
				try {
					JSONObject job = new JSONObject(jsonMessage);

					String status = job.getString("status");

					// Any other status adds no rows but still clears isrun below.
					if (status.equals("success")) {
						// "data" is read as a string and parsed again as an array; a missing key
						// throws and is handled in the catch.
						JSONArray mapdata = new JSONArray(job.getString("data"));
						int k = mapdata.length();
						for (int i = 0; i < k; i++) {
							JSONObject obj = mapdata.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();

							// Every listed key must exist in each item, or JSONException stops the
							// loop; items already added stay in mData.
							map.put("user_id", obj.getString("user_id"));
							map.put("truename", obj.getString("truename"));
							map.put("icon", obj.getString("icon"));
							map.put("bbs_intro", obj.getString("bbs_intro"));
							map.put("province", obj.getString("province"));
							map.put("city", obj.getString("city"));
							map.put("member_num", obj.getString("member_num"));

							mData.add(map);
						}

						// An empty load-more page steps the page back, for example from 3 to 2, so
						// the next pull asks for page 3 again.
						if (k > 0) {
							adapter.notifyDataSetChanged();
						} else {
							if (currenPage > 1) {
								currenPage--;
							}
						}
					}
					isrun = false;
				} catch (JSONException e) {
					if (isRefresh) {
						isRefresh = false;
						mPullToRefreshView.onRefreshComplete();
					}
					if (isLoadMore) {
						isLoadMore = false;
						mPullToRefreshView.onRefreshComplete();
					}
					// 加载更多失败，页码退回（刷新时页码为1）
					if (currenPage > 1) {
						currenPage--;
					}
					// Cleared on parse errors too, so later pulls are not blocked.
					isrun = false;
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A stale failure is ignored in the same way as a stale success.
				if (request != lastRequest) {
					return;
				}
				if (isRefresh) {
					isRefresh = false;
					mPullToRefreshView.onRefreshComplete();
				}
				if (isLoadMore) {
					isLoadMore = false;
					mPullToRefreshView.onRefreshComplete();
				}
				// 加载更多失败，页码退回（刷新时页码为1）
				if (currenPage > 1) {
					currenPage--;
				}
				isrun = false;
			}
		});
	}

	/**
	 * listview子元素点击响应事件
	 */
	AdapterView.OnItemClickListener listviewOnItemClickHandler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Casts the adapter item back to the row map built in readData.
			Map<String, Object> map = (Map<String, Object>) parent.getAdapter().getItem(position);
			String user_id = (String) map.get("user_id");
		}
	};

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ImageLoader imageLoader;
		HashMap<String, View> childs = new HashMap<String, View>();
		/**
		 * Holds the most recent holder; getView reassigns it on every call before using it.
		 */
		ViewHodler viewHodler;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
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
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only newly inflated rows look up their child views; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				viewHodler = new ViewHodler();
				convertView = mInflater.inflate(R.layout.team_listview_item, null);

				viewHodler.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
				viewHodler.txt_title = (TextView) convertView.findViewById(R.id.txt_title);
				viewHodler.txt_info = (TextView) convertView.findViewById(R.id.txt_info);
				viewHodler.txt_city = (TextView) convertView.findViewById(R.id.txt_city);
				viewHodler.txt_num = (TextView) convertView.findViewById(R.id.txt_num);
				viewHodler.btn_user = (LinearLayout) convertView.findViewById(R.id.btn_user);
				viewHodler.btn_user_team = (LinearLayout) convertView.findViewById(R.id.btn_user_team);

				convertView.setTag(viewHodler);
			} else {
				viewHodler = (ViewHodler) convertView.getTag();
			}

			// Captured as finals for the click listeners below, so each listener keeps its own
			// row's values even when the holder is reused.
			final String user_id = mData.get(position).get("user_id").toString();
			final String truename = mData.get(position).get("truename").toString();
			final String member_num = mData.get(position).get("member_num").toString();

			viewHodler.txt_title.setText(truename);
			viewHodler.txt_info.setText(mData.get(position).get("bbs_intro").toString());
			viewHodler.txt_city.setText(mData.get(position).get("province").toString() + " "
					+ mData.get(position).get("city").toString());

			viewHodler.txt_info.setText(mData.get(position).get("bbs_intro").toString());
			viewHodler.txt_num.setText(mData.get(position).get("member_num").toString());

			String icon = mData.get(position).get("icon").toString();
			// Passes the icon URL and the target view to ImageLoader.DisplayImage.
			this.imageLoader.DisplayImage(icon, viewHodler.img_icon);

			// Listeners are set again on every bind, so a recycled row never keeps the previous
			// row's handler.
			viewHodler.btn_user.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(TeamParentListActivity.this, TeamUserDetailActivity.class);
					intent.putExtra("user_id", user_id);
					intent.putExtra("truename", truename);
					startActivity(intent);
				}
			});

			viewHodler.btn_user_team.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A member count of exactly "0" does nothing; any other value opens this same
					// activity with that member as the parent and a title built from the member's
					// name.
					if (member_num.equals("0")) {

					} else {
						Intent intent = new Intent(TeamParentListActivity.this, TeamParentListActivity.class);
						intent.putExtra("user_id", user_id);
						intent.putExtra("nav_title", truename + "的团队");
						intent.putExtra("truename", truename);
						startActivity(intent);
					}
				}
			});

			return convertView;
		}
	}

	/**
	 * Caches a row's child views, so findViewById runs only when the row is first inflated.
	 */
	class ViewHodler {
		private ImageView img_icon;
		private TextView txt_title;
		private TextView txt_city;
		private TextView txt_info;
		private TextView txt_num;
		private LinearLayout btn_user;
		private LinearLayout btn_user_team;
	}

	/**
	 * Fires on every change, deletions included, and restarts the search at page 1.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String keywords = txt_keywords.getText().toString().trim();
			// Sets isrun directly without checking it first, unlike the pull handlers; the
			// lastRequest check then drops replies from earlier keystrokes.
			isrun = true;
			isRefresh = true;
			currenPage = 1;
			readData(keywords);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

}
