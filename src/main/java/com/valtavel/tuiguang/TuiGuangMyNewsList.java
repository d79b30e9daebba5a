/*
 * Shows the signed-in user's news items as a paged server list, with pull-down to reload from page
 * one and pull-up to append the next page. Every load goes through readData, which posts the team
 * and user ids with a page size and page number and adds the returned JSON rows to mData; the
 * adapter reads mData directly. The flags isRead, isRefresh and isLoadMore are shared by the pull
 * listeners, onActivityResult, the delete callback and readData's callbacks, so their order
 * matters. A tap opens the editor, the add button opens the add screen, and a long press offers
 * deletion followed by a full reload.
 */
package com.valtavel.tuiguang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.valtavel.pullrefresh.PullToRefreshBase;
import com.valtavel.pullrefresh.PullToRefreshListView;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuiGuangMyNewsList extends BaseActivity {
	private static final int STATE_ERROR = -1;
	private static final int STATE_FINISH = 1;

	private ImageLoader imageLoader;
	ListView listview;
	/**
	 * Set while a long press is being handled so that the item click that can follow it does not
	 * also open the editor; cleared by the delete dialog's callback.
	 */
	Boolean isLongOpera = false;
	/**
	 * Sent as num, so each request asks for up to 30 rows.
	 */
	private int searchSize = 30;
	private boolean isPage = false;
	/**
	 * One-based number of the page last requested; pull-up raises it before the request and
	 * readData's callbacks lower it again when the page is empty or the request fails, so the next
	 * pull-up asks for the same page.
	 */
	private int currentPage = 1;
	/**
	 * True from the moment a pull starts readData until that request's success or failure
	 * callback; the pull listeners start no new request while it is set.
	 */
	private boolean isRead = false;
	private PullToRefreshListView mPullToRefreshView = null;
	/**
	 * When set, the next successful response clears mData before adding rows, so the list is
	 * replaced rather than extended.
	 */
	private boolean isRefresh = false;
	private boolean isLoadMore = false;
	MyAdapter adapter;
	StUser user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When isNet is false, init never runs: no layout, no listeners and no request.
		if (isNet) {
			init();
		}
	}

	private void init() {
		setContentView(R.layout.listview_main3);
		TextView titleTextView = (TextView) findViewById(R.id.navTitle);
		titleTextView.setText("我的资讯");
		user = MyApplication.getInstance().getUser_2();
		View shareView = findViewById(R.id.navBtnShare);
		shareView.setVisibility(View.GONE);
		Button leftView = (Button) findViewById(R.id.navBtnBack);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button rightView = (Button) findViewById(R.id.navBtnAdd);
		rightView.setVisibility(View.VISIBLE);
		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TuiGuangMyNewsList.this,
						TuiGuangMyNewsAdd.class);
				startActivityForResult(intent, 100);
			}
		});

		// mData must exist before the adapter is created below, because getCount reads
		// mData.size().
		mData = getData();

		// 获取PullToRefreshView实例
		mPullToRefreshView = (PullToRefreshListView) findViewById(R.id.tuiguang_newslist_view);
		// 设置刷新模式，支持上下拉动
		mPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
		// 设置下拉时显示的文字
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新");
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
		// 设置上拉时显示的文字
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setRefreshingLabel("加载中...");
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多");
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
		mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// 更新时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if(!isRead) {
					isRead = true;
					// Pull-down always goes back to page one and marks the response to replace the
					// list.
					currentPage = 1;
					isRefresh = true;
					readData();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// 更新时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if(!isRead) {
					isRead = true;
					// Example: with pages 1 and 2 shown, pull-up requests p=3; if page 3 comes
					// back empty, onSuccess steps currentPage back to 2.
					currentPage++;
					isLoadMore = true;
					isRefresh = false;
					readData();
				}
			}
		});

		listview = mPullToRefreshView.getRefreshableView();

		adapter = new MyAdapter(this);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(listviewOnItemClickHandler);
		listview.setOnItemLongClickListener(listviewOnItemLongClickHander);

		imageLoader = new ImageLoader(this);
		
		// 读取数据
		readData();
	}

	/**
	 * 接收从添加或编辑页面返回的数据
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Any screen started with request code 100 that returns RESULT_OK triggers a reload of
			// page one; the old rows stay on screen until the response clears them.
			isRead = true;
			isRefresh = true;
			currentPage = 1;
			adapter.notifyDataSetChanged();// 刷新listview
			readData();
		}
	}

	private void readData() {
		FinalHttp fh = new FinalHttp();
		// The page size and page number go in the query string, while the ids are posted as form
		// fields.
		String url = "https://api.example/?m=career&a=my_news&num="+searchSize+"&p="+currentPage;
		AjaxParams params = new AjaxParams();
		params.put("team_id", ""+user.getTeamId());
		params.put("user_id", ""+user.getUserId());
		fh.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(Object t) {
				// Cleared before parsing so that a JSON error cannot leave the pull gestures
				// blocked.
				isRead = false;
				mPullToRefreshView.onRefreshComplete();
				String strResult = t.toString();
				try {
					JSONObject myItem = new JSONObject(strResult);
					Log.i("aaa", myItem.toString());
					String status = myItem.getString("status");
					if (status.equals("success")) {

						// The list is cleared only once a refresh succeeds, so a failed refresh
						// keeps the old rows.
						if (isRefresh) {
							isRefresh = false;
							mData.clear();
						}
						if (isLoadMore) {
							isLoadMore = false;
						}
						// The data field holds a JSON array; each row's id, title, pic and date
						// are copied into a map, with pic stored under the key icon that getView
						// reads.
						JSONArray array = new JSONArray(
								myItem.getString("data"));
						int n = array.length();
						for (int i = 0; i < n; i++) {
							JSONObject row = array.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", row.getString("id"));
							map.put("title", row.getString("title"));
							map.put("icon", row.getString("pic"));
							map.put("date", row.getString("date"));
							mData.add(map);
						}
						// An empty page undoes the page step, so the page number stays at the last
						// page that had rows.
						if (n == 0) {
							currentPage--;
						}
						adapter.notifyDataSetChanged();
					} else {
						// On a non-success status, a pull-up page number is rolled back but never
						// below 1, and the server's msg is shown.
						if (currentPage > 1) {
							currentPage--;
						}
						Global.MakeText(TuiGuangMyNewsList.this,
								myItem.getString("msg"));
					}
				} catch (JSONException e) {
					mPullToRefreshView.onRefreshComplete();
					Global.MakeText(TuiGuangMyNewsList.this, "程序异常，请联系客服");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				mPullToRefreshView.onRefreshComplete();
				isRead = false;
				// A network failure rolls the page number back the same way.
				if (currentPage > 1) {
					currentPage--;
				}
				Global.MakeText(TuiGuangMyNewsList.this, strMsg);
			}
		});
	}

	private List<Map<String, Object>> mData;

	/**
	 * Starts the list empty; rows arrive only through readData.
	 */
	private List<Map<String, Object>> getData() {
		return new ArrayList<Map<String, Object>>();
	}

	AdapterView.OnItemClickListener listviewOnItemClickHandler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (!isLongOpera) {
				// The row's id goes to the editor as the id extra with request code 100, so a
				// RESULT_OK return reloads the list.
				Map<String, Object> map = (Map<String, Object>) parent
						.getAdapter().getItem(position);
				String myid = (String) map.get("id");
				Intent intent = new Intent(TuiGuangMyNewsList.this,
						TuiGuangMyNewsEdit.class);
				intent.putExtra("id", myid);
				startActivityForResult(intent, 100);
			}
		}
	};

	AdapterView.OnItemLongClickListener listviewOnItemLongClickHander = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			isLongOpera = true;

			// Focusing the list and selecting the position highlights the pressed row while the
			// dialog is open.
			listview.requestFocusFromTouch();
			listview.setSelection(position);

			String mytitle = "我的资讯";
			Map<String, Object> map = (Map<String, Object>) parent
					.getAdapter().getItem(position);
			final String delid = (String) map.get("id");
			
			// The dialog reports the user's choice as a string; only del sends the delete request,
			// and any answer clears isLongOpera.
			DeleteDialog customDialog = new DeleteDialog(
					TuiGuangMyNewsList.this, mytitle, "",
					new DeleteDialog.OnCustomDialogListener() {

						@Override
						public void back(String types) {
							if ("del".equals(types)) {

								FinalHttp fh = new FinalHttp();
								String url = "https://api.example/?m=career&a=my_news_delete";
								AjaxParams params = new AjaxParams();
								params.put("id", "" + delid);
								params.put("team_id", "" + user.getTeamId());
								params.put("user_id", "" + user.getUserId());
								// The delete request also sends the user's tokey, which the list
								// request does not.
								params.put("tokey", user.getTokey());
								fh.post(url, params, new AjaxCallBack<Object>() {
									@Override
									public void onStart() {
									}

									@Override
									public void onSuccess(Object t) {
										String strResult = t.toString();
										try {
											JSONObject myItem = new JSONObject(strResult);
											String status = myItem
													.getString("status");
											if (status.equals("success")) {
												// After a successful delete the list is emptied at
												// once and page one is reloaded, replacing
												// everything.
												isRead = true;
												isRefresh = true;
												currentPage = 1;
												mData.clear();
												adapter.notifyDataSetChanged();
												readData();
											} else {
												Global.MakeText(TuiGuangMyNewsList.this,
														myItem.getString("msg"));
											}
										} catch (JSONException e) {
											Global.MakeText(TuiGuangMyNewsList.this,
													"程序异常，请联系客服");
											e.printStackTrace();
										}
									}

									@Override
									public void onFailure(Throwable t,
											int errorNo, String strMsg) {
										Global.MakeText(TuiGuangMyNewsList.this, strMsg);
									}
								});
							}
							isLongOpera = false;
						}
					});
			customDialog.show();

			// Returning false leaves the long press unconsumed; the isLongOpera flag is what keeps
			// the following item click from opening the editor.
			return false;
		}
	};

	/**
	 * Binds rows straight from mData, so every change to mData must be followed by
	 * notifyDataSetChanged; an item's id is its position.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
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
			// Row views are reused: a new one is inflated only when convertView is null, and its
			// child views are cached in a ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listview_list, null);
				holder.img = (ImageView) convertView.findViewById(R.id.leftIcon);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.check = (CheckBox) convertView.findViewById(R.id.check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title
					.setText((String) mData.get(position).get("title"));
			
			String url = (String) mData.get(position).get("icon");
			// The icon value is the row's pic string from the server, handed to the image loader
			// for this row's image view.
			imageLoader.DisplayImage(url, holder.img);

			return convertView;
		}
	}

	public final class ViewHolder {
		public ImageView img;
		public TextView title;
		public CheckBox check;
	}
}
