/*
 * Shows the guests of one invite as a paged list, loaded by POST with the current user's team id,
 * user id and tokey plus the invite_id from the launching intent. Pulling down reloads page 1 and
 * pulling up requests the next page. The flags isrun, isRefresh and isLoadMore are shared between
 * the pull handlers and the HTTP callback: they allow one request at a time and tell the callback
 * whether to clear the list first. Tapping a row or the add button opens
 * YaoQingGuestsUpdateActivity, and an OK result reloads page 1. A long press offers deletion,
 * which removes the row locally once the server reports success.
 */
package com.valtavel.yaoqing;

import android.app.Activity;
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

import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.layout.DeleteDialog;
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

// 嘉宾管理
public class YaoQingGuestsActivity extends BaseActivity {
	/**
	 * User loaded once in onCreate; its team id, user id and tokey are sent with both the list
	 * request and the delete request.
	 */
	private StUser stUser = null;
	/**
	 * Set before a page-1 load so the callback clears old rows before appending; cleared by the
	 * callback.
	 */
	private boolean isRefresh = false;
	/**
	 * Set before a next-page load so the callback only appends; cleared by the callback.
	 */
	private boolean isLoadMore = false;
	/**
	 * Page number sent as the p query parameter. It is raised before a load-more and stepped back
	 * when that page comes back empty or the request fails.
	 */
	private int currenPage = 1;
	/**
	 * True while a list request is in flight; the success, parse-error and failure paths of the
	 * callback each set it back to false.
	 */
	private boolean isrun = false;
	private ImageLoader imageLoader;
	/**
	 * Single backing list read by the adapter and appended to by the list callback; each map holds
	 * guests_id, name, pic, zhicheng and content.
	 */
	private List<Map<String, Object>> mData;
	private String invite_id;
	private PullToRefreshListView mPullToRefreshView;
	ListView listview;
	MyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yaoqing_guests);
		stUser = MyApplication.getInstance().getUser_2();
		invite_id = getIntent().getStringExtra("invite_id");

		((TextView) this.findViewById(R.id.navTitle)).setText("嘉宾管理");
		this.findViewById(R.id.navBtnBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						YaoQingGuestsActivity.this.finish();
					}
				});
		this.findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		Button navBtnAdd = (Button) this.findViewById(R.id.navBtnAdd);
		navBtnAdd.setVisibility(View.VISIBLE);
		navBtnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(YaoQingGuestsActivity.this,
						YaoQingGuestsUpdateActivity.class);
				intent.putExtra("invite_id", invite_id);
				// Adding passes an empty guests_id, while a row tap passes that row's id. Both use
				// request code 1001, so onActivityResult reloads the list after either one.
				intent.putExtra("guests_id", "");
				intent.putExtra("navtitle", "添加嘉宾");
				startActivityForResult(intent, 1001);
			}
		});

		this.imageLoader = new ImageLoader(this);
		mData = getData();

		mPullToRefreshView = (PullToRefreshListView) findViewById(R.id.yaoqing_guests_pull_refresh_view);
		// BOTH enables pull-down and pull-up, which drive onPullDownToRefresh and
		// onPullUpToRefresh below.
		mPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshView.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel("正在刷新...");
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setReleaseLabel(
				"松开刷新");
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setPullLabel(
				"下拉刷新");
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"加载中...");
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"松开加载更多");
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setPullLabel(
				"上拉加载");

		mPullToRefreshView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// 上次更新时间的字符串
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						// A pull only starts a request when none is in flight.
						if (!isrun) {
							isrun = true;
							isRefresh = true;
							currenPage = 1;
							readData();
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// 上次更新时间的字符串
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						if (!isrun) {
							isrun = true;
							isLoadMore = true;
							// The page is advanced before the request. For example, going from
							// page 2 to 3: if page 3 returns no rows, onSuccess steps back to 2,
							// so the next pull-up asks for 3 again.
							currenPage = currenPage + 1;
							readData();
						}
					}
				});
		listview = mPullToRefreshView.getRefreshableView();

		adapter = new MyAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemLongClickListener(listviewOnItemLongClickHander);
		listview.setOnItemClickListener(listviewOnItemClickHandler);

		// The first load goes through the same page-1 path as pull-down, so the callback treats it
		// as a refresh.
		if (!isrun) {
			isrun = true;
			isRefresh = true;
			currenPage = 1;
			readData();
		}
	}

	private List<Map<String, Object>> getData() {
		return new ArrayList<Map<String, Object>>();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the add or edit screen (code 1001) triggers a reload, which
		// restarts at page 1 and drops any later pages already shown.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1001:
				isRefresh = true;
				currenPage = 1;
				readData();
				break;
			default:
				break;
			}
		}
	}

	private void readData() {
		FinalHttp fh = new FinalHttp();
		// currenPage is read when the URL is built, so callers must set it before calling.
		String url = "https://api.example/?m=invite&a=guests&p="
				+ currenPage;
		AjaxParams params = new AjaxParams();
		params.put("team_id", "" + stUser.getTeamId());
		params.put("user_id", "" + stUser.getUserId());
		params.put("tokey", stUser.getTokey());
		params.put("invite_id", invite_id);

		fh.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(Object t) {
				// A refresh empties mData and the adapter's cached row views before page 1 is
				// appended, so no stale row or view survives.
				if (isRefresh) {
					mData.clear();
					adapter.removeAll();
					adapter.notifyDataSetChanged();
					isRefresh = false;
					mPullToRefreshView.onRefreshComplete();
				}
				if (isLoadMore) {
					isLoadMore = false;
					mPullToRefreshView.onRefreshComplete();
				}
				String content = t.toString();
				try {
					JSONObject jsonObject = new JSONObject(content);
					if (jsonObject.getString("status").equals("success")) {
						// The data field is read as a string and then parsed into an array of
						// guest objects.
						JSONArray jsonArray = new JSONArray(jsonObject
								.getString("data"));
						int count = jsonArray.length();
						JSONObject obj = null;
						for (int i = 0; i < count; i++) {
							obj = jsonArray.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							// The server's id field is stored under guests_id, which the click,
							// long-press and delete paths read back.
							map.put("guests_id", obj.getString("id"));
							map.put("name", obj.getString("name"));
							map.put("pic", obj.getString("pic"));
							map.put("zhicheng", obj.getString("zhicheng"));
							map.put("content", obj.getString("content"));
							mData.add(map);
						}
						// An empty page sends no notify. The page number steps back unless it is
						// already 1, so the count never drops below 1.
						if (count > 0) {
							adapter.notifyDataSetChanged();
						} else {
							if (currenPage > 1)
								currenPage--;
						}
					}
					// Also reached when status is not success; the list is left as it was.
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
					isrun = false;
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (isRefresh) {
					isRefresh = false;
					mPullToRefreshView.onRefreshComplete();
				}
				if (isLoadMore) {
					isLoadMore = false;
					// A failed load-more undoes the page increment, so the next pull-up retries
					// the same page.
					currenPage--;
					mPullToRefreshView.onRefreshComplete();
				}
				isrun = false;
			}
		});
	}

	AdapterView.OnItemLongClickListener listviewOnItemLongClickHander = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view,
				final int position, long id) {
			listview.requestFocusFromTouch();
			listview.setSelection(position);
			// The id and position are captured as finals for the dialog callback, which runs after
			// the dialog is confirmed.
			final String guests_id = (String) ((Map<String, Object>) parent
					.getAdapter().getItem(position)).get("guests_id");
			DeleteDialog deleteDialog = new DeleteDialog(
					YaoQingGuestsActivity.this, "嘉宾管理", "",
					new DeleteDialog.OnCustomDialogListener() {
						@Override
						public void back(String types) {
							if (types == "del") {
								delete(guests_id, position);
							}
						}
					});
			deleteDialog.show();
			// Returning true consumes the long press, so the item click handler does not also open
			// the edit screen.
			return true;
		}
	};

	AdapterView.OnItemClickListener listviewOnItemClickHandler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only the row's guests_id is passed on; the edit screen is opened under the same
			// request code as add.
			String guests_id = (String) ((Map<String, Object>) parent
					.getAdapter().getItem(position)).get("guests_id");
			String name = (String) ((Map<String, Object>) parent.getAdapter()
					.getItem(position)).get("name");
			Intent intent = new Intent(YaoQingGuestsActivity.this,
					YaoQingGuestsUpdateActivity.class);
			intent.putExtra("invite_id", invite_id);
			intent.putExtra("guests_id", guests_id);
			intent.putExtra("navtitle", "更新嘉宾");
			startActivityForResult(intent, 1001);
		}
	};

	public class MyAdapter extends BaseAdapter {
		/**
		 * Inflated row views keyed by position as a string. getView ignores the recycled
		 * convertView and returns the cached view, so each position is inflated and bound only
		 * once until this map is cleared.
		 */
		HashMap<String, View> childs = new HashMap<String, View>();
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			// 根据context上下文加载布局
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
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = childs.get("" + position);
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.yaoqing_guests_listview_item, null);

				ImageView img_pic = (ImageView) convertView
						.findViewById(R.id.img_pic);
				TextView txt_title = (TextView) convertView
						.findViewById(R.id.txt_title);
				TextView txt_zhicheng = (TextView) convertView
						.findViewById(R.id.txt_zhicheng);
				TextView txt_content = (TextView) convertView
						.findViewById(R.id.txt_content);
				txt_title.setText(mData.get(position).get("name").toString());
				txt_zhicheng.setText("职称："
						+ mData.get(position).get("zhicheng").toString());
				txt_content.setText("简介："
						+ mData.get(position).get("content").toString());
				imageLoader.DisplayImage(
						mData.get(position).get("pic").toString(), img_pic);
				// Binding happens only on inflate, so new data at an existing position appears
				// only after childs has been cleared.
				childs.put("" + position, convertView);
			}
			return convertView;
		}

		/**
		 * The whole cache is cleared because positions shift. For example, deleting row 1 of 3
		 * moves the old row 2 to position 1, whose cached view would still show the deleted guest.
		 */
		private void delete(int position) {
			mData.remove(position);
			childs.clear();
			notifyDataSetChanged();
		}

		/**
		 * Clears only the view cache; the caller empties mData itself.
		 */
		private void removeAll() {
			childs.clear();
		}
	}

	/**
	 * Posts a delete for one guest through a progress task. position is the row index captured
	 * when the long press happened.
	 */
	private void delete(String guests_id, final int position) {
		ProgressTaskHttpPost progressTaskHttpPost = null;
		progressTaskHttpPost = new ProgressTaskHttpPost(
				YaoQingGuestsActivity.this,
				2);
		progressTaskHttpPost
				.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
					@Override
					public void onComplete(JSONObject jsonObject) {
						// A null or empty response is reported as a network error; a reply without
						// success shows the server's msg text.
						if (jsonObject != null && jsonObject.length() > 0) {
							try {
								if (jsonObject.getString("status").equals(
										"success")) {
									// The row is removed locally only after the server confirms,
									// with no reload of the list.
									adapter.delete(position);
								} else {
									Global.Message(YaoQingGuestsActivity.this,
											jsonObject.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Global.MakeText(YaoQingGuestsActivity.this,
									"网络异常，请联系管理员!");
						}
					}
				});

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", "" + stUser.getTeamId()));
		params.add(new BasicNameValuePair("user_id", "" + stUser.getUserId()));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("guests_id", guests_id));
		params.add(new BasicNameValuePair("invite_id", invite_id));
		progressTaskHttpPost.setParams(params);

		// 执行任务
		progressTaskHttpPost.execute("https://api.example/?m=invite&a=guests_del");
	}
}
