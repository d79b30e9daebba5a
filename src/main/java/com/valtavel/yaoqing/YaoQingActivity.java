/*
 * Shows the current user's invitations in a pull-to-refresh list, loaded page by page from a
 * remote endpoint, and lets the user create, manage, preview, review sign-ups for and delete them.
 * onCreate wires the list and both pull directions to readData. readData posts the user's team,
 * user id and token for page currenPage and appends the parsed rows to mData, the list the adapter
 * reads from. The flags isrun, isRefresh and isLoadMore are shared between the gesture handlers
 * and the response callbacks: isrun keeps the handlers from starting a second load, isRefresh
 * makes the callback clear the list, and isLoadMore lets a failure undo the page step. Returning
 * OK from the create or manage screens (request code 1001) reloads page 1.
 */
package com.valtavel.yaoqing;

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
import com.valtavel.layout.DeleteDialog;
import com.valtavel.layout.WebViewPreview;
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

/**
 * 邀请函系统
 */
public class YaoQingActivity extends BaseActivity {
	/**
	 * Empty-state panel; showAdd makes it visible, with its own add button, when mData holds no
	 * rows.
	 */
	LinearLayout lin_msg_nodata;
	TextView txt_msg_title;
	Button btn_msg_add;
	MyAdapter adapter;
	/**
	 * Rows backing the adapter, one map per invitation with string values under invite_id, title,
	 * topic, date, homeurl and app_count; it is assigned once in onCreate and afterwards only
	 * cleared, appended to or shrunk, so the adapter always reads this same list.
	 */
	private List<Map<String, Object>> mData;
	ListView listview;
	private PullToRefreshListView mPullToRefreshView;
	/**
	 * Logged-in user whose team id, user id and tokey are sent with every list and delete request.
	 */
	private StUser stUser = null;
	private boolean isRefresh = false;
	private boolean isLoadMore = false;
	/**
	 * Page number sent in the list URL, starting at 1; a pull-up increments it before loading, and
	 * a failed load-more or an empty page decrements it back.
	 */
	private int currenPage = 1;
	/**
	 * Guard set before each gesture-driven or initial load and cleared when its callback finishes,
	 * so a pull during a running request starts no second request.
	 */
	private boolean isrun = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yaoqing);
		stUser = MyApplication.getInstance().getUser_2();
		TextView navTitle = (TextView) findViewById(R.id.navTitle);
		navTitle.setText("管理邀请函");

		findViewById(R.id.navBtnBack).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		Button navBtnAdd = (Button) findViewById(R.id.navBtnAdd);
		navBtnAdd.setVisibility(View.VISIBLE);
		navBtnAdd.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				add();
			}
		});

		// getData returns an empty list, so the adapter starts with zero rows until the first
		// response arrives.
		mData = getData();
		lin_msg_nodata = (LinearLayout) findViewById(R.id.lin_msg_nodata);
		txt_msg_title = (TextView) findViewById(R.id.txt_msg_title);
		btn_msg_add = (Button) findViewById(R.id.btn_msg_add);
		mPullToRefreshView = (PullToRefreshListView) findViewById(R.id.yaoqing_pull_refresh_view);
		// BOTH enables the pull-down gesture (reload from page 1) and the pull-up gesture (next
		// page), handled by the two callbacks registered below.
		mPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);

		// 设置PullRefreshListView下拉刷新时的加载提示
		mPullToRefreshView.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel("正在刷新...");
		mPullToRefreshView.getLoadingLayoutProxy(true, false)
				.setReleaseLabel("松开刷新");
		mPullToRefreshView.getLoadingLayoutProxy(true, false)
				.setPullLabel("下拉刷新");

		// 设置PullRefreshListView上拉加载时的加载提示
		mPullToRefreshView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("加载中...");
		mPullToRefreshView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel("松开加载更多");
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setPullLabel(
				"上拉加载");

		mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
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
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// 显示最后更新的时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (!isrun) {
					isrun = true;
					isLoadMore = true;
					// Example: with pages 1 and 2 shown, currenPage is 2; a pull-up makes it 3,
					// and if page 3 comes back empty the success handler returns it to 2, so the
					// next pull-up asks for page 3 again.
					currenPage++;
					readData();
				}
			}

		});

		listview = mPullToRefreshView.getRefreshableView();
		adapter = new MyAdapter(this); // 一个自定义的适配器,下面有定义
		listview.setAdapter(adapter);

		listview.setOnItemLongClickListener(listviewOnItemLongClickHander);

		// First load of page 1 takes the same path as a pull-down, with isrun set so a gesture
		// made during it is ignored.
		if (!isrun) {
			isrun = true;
			isRefresh = true;
			currenPage = 1;
			readData();
		}
	}

	// 设置数据，这个映射数组主要用来将数据映射到item中
	private List<Map<String, Object>> getData() {
		return new ArrayList<Map<String, Object>>();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1001 is used both by add() and by each row's manage button; on OK the list reloads
		// from page 1. This path sets isRefresh but does not check or set isrun.
		if (resultCode == RESULT_OK) {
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

	// 显示添加按钮
	private void showAdd() {
		// Called after a row is deleted; when that removes the last row, the empty panel and its
		// add button appear.
		if (mData.size() <= 0) {
			lin_msg_nodata.setVisibility(View.VISIBLE);
			btn_msg_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					add();
				}
			});
		} else {
			lin_msg_nodata.setVisibility(View.GONE);
		}
	}

	// 添加邀请函
	private void add() {
		// An empty invite_id together with nextstart "go" sends the title screen into creation;
		// its result comes back to onActivityResult under 1001.
		Intent intent = new Intent(YaoQingActivity.this,
				YaoQingTitleUpdateActivity.class);
		intent.putExtra("navtitle", "创建主题");
		intent.putExtra("nextstart", "go");
		intent.putExtra("invite_id", "");
		startActivityForResult(intent, 1001);
	}

	// 读取清单
	private void readData() {
		FinalHttp fh = new FinalHttp();
		// The page number travels in the query string, while the credentials go in the POST body.
		String url = "https://api.invite-service.example/?m=invite&a=manage&p=" + currenPage;
		AjaxParams params = new AjaxParams();
		params.put("team_id", stUser.getTeamId() + "");
		params.put("user_id", stUser.getUserId() + "");
		params.put("tokey", stUser.getTokey());

		fh.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(Object response) {

				// On a refresh the old rows and cached row views are dropped as soon as any
				// response arrives, before parsing, so page 1 replaces the list instead of adding
				// to it.
				if (isRefresh) {
					mData.clear();
					adapter.removeAll();
					adapter.notifyDataSetChanged();
					isRefresh = false;
					mPullToRefreshView.onRefreshComplete();
				}
				// A load-more keeps the existing rows and only stops the pull-up indicator; new
				// rows are appended below.
				if (isLoadMore) {
					isLoadMore = false;
					mPullToRefreshView.onRefreshComplete();
				}

				String content = response.toString();
				try {
					JSONObject json = new JSONObject(content);
					// A status other than success adds no rows and leaves the page counter
					// unchanged.
					if (json.getString("status").equals("success")) {
						// The data field is read as a string and then parsed again as an array, so
						// it may arrive either as a JSON array or as a string holding one.
						JSONArray data = new JSONArray(json.getString("data"));
						int n = data.length();
						for (int i = 0; i < n; i++) {
							JSONObject jsonObject = data.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("invite_id",
									jsonObject.getString("invite_id"));
							map.put("title", jsonObject.getString("title"));
							map.put("topic", jsonObject.getString("topic"));
							map.put("date", jsonObject.getString("date"));
							map.put("homeurl", jsonObject.getString("homeurl"));
							map.put("app_count",
									jsonObject.getString("app_count"));
							mData.add(map);
						}
						// An empty page on a load-more steps the counter back; on page 1 the
						// counter stays at 1.
						if (n > 0) {
							adapter.notifyDataSetChanged();
						} else if (currenPage > 1) {
							currenPage--;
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
					isrun = false;
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, int errorNo, String strMsg) {
				// On network failure a failed load-more undoes its page increment, and a failed
				// refresh keeps the existing rows, because rows are only cleared in onSuccess.
				if (isRefresh) {
					isRefresh = false;
					mPullToRefreshView.onRefreshComplete();
				}
				if (isLoadMore) {
					isLoadMore = false;
					currenPage--;
					mPullToRefreshView.onRefreshComplete();
				}
				isrun = false;
			}

		}); // 执行http post

	}

	// ListView 中某项被长按后的逻辑
	AdapterView.OnItemLongClickListener listviewOnItemLongClickHander = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// 数据是使用Map存储，需要获取Map需要键和值
			listview.requestFocusFromTouch();
			listview.setSelection(position);
			// The invitation id is read from the adapter's map at the pressed position; position
			// is captured too, so a confirmed delete removes that same row locally.
			final String invite_id = (String) ((Map<String, Object>) parent
					.getAdapter().getItem(position)).get("invite_id");
			DeleteDialog deleteDialog = new DeleteDialog(
					YaoQingActivity.this, "管理邀请函", "",
					new DeleteDialog.OnCustomDialogListener() {
						@Override
						public void back(String types) {
							// Only the "del" answer from the dialog starts a deletion; any other
							// answer does nothing.
							if ("del".equals(types)) {
								delete(invite_id, position);
							}
						}
					});
			deleteDialog.show();
			// Returning false reports the long press as not consumed.
			return false;
		}
	};

	// 删除邀请函
	private void delete(final String invite_id, final int position) {

		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(
				this, 2);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {

			@Override
			public void onComplete(JSONObject jsonObject) {
				// A null or empty reply is shown as a network error and the row stays in the list.
				if (jsonObject == null || jsonObject.length() <= 0) {
					Global.MakeText(YaoQingActivity.this, "网络异常，请联系管理员!");
					return;
				}

				try {
					String status = jsonObject.getString("status");
					if (status.equals("success")) {
						// On success the row is removed locally at the position captured at
						// long-press time, without reloading from the server.
						adapter.delete(position);
					} else {
						Global.Message(YaoQingActivity.this,
								jsonObject.getString("msg"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		List<BasicNameValuePair> list = new LinkedList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		list.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		list.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		list.add(new BasicNameValuePair("invite_id", invite_id));
		progressTaskHttpPost.setParams(list);
		progressTaskHttpPost.execute("https://api.invite-service.example/?m=invite&a=delete_invite");
	}

	// 重写适配器
	public class MyAdapter extends BaseAdapter {
		/**
		 * Row views are cached by position string; getView reuses these instead of convertView, so
		 * a cached view keeps the data it was built with until the cache is cleared.
		 */
		HashMap<String, View> childs = new HashMap<String, View>(); // 缓冲data中数据已用

		private LayoutInflater mInflater;
		private ImageLoader imageLoader;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
		}

		// 总数量
		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// convertView is never used; a view is either taken from childs or newly inflated.
			View v = childs.get("" + position);

			if (v == null) {
				v = mInflater.inflate(R.layout.yaoqing_listview_item,
						null);

				TextView title = (TextView) v.findViewById(R.id.title);
				TextView addtime = (TextView) v.findViewById(R.id.addtime);
				TextView count = (TextView) v.findViewById(R.id.count);
				Button btnMng = (Button) v.findViewById(R.id.btnMng);
				Button btnPriview = (Button) v.findViewById(R.id.btnPriview);
				LinearLayout btnBaoMing = (LinearLayout) v
						.findViewById(R.id.btnBaoMing);

				// The row's values are copied into final locals so the click listeners below can
				// use them after the view is built.
				final String title_string = (String) mData.get(position).get(
						"title");
				final String homeurl = (String) mData.get(position).get(
						"homeurl");
				final String invite_id = (String) mData.get(position).get(
						"invite_id");

				title.setText(title_string);
				addtime.setText((String) mData.get(position).get("date"));
				count.setText((String) mData.get(position).get("app_count"));

				// 邀请函内容管理
				btnMng.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(YaoQingActivity.this,
								YaoQingMngActivity.class);
						intent.putExtra("navtitle", title_string);
						intent.putExtra("invite_id", invite_id);
						// Uses the same request code as creation, so returning OK from the manage
						// screen reloads the whole list.
						startActivityForResult(intent, 1001);
					}
				});

				// 邀请函预览
				btnPriview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(YaoQingActivity.this,WebViewPreview.class);
						intent.putExtra("navtitle", title_string);
						intent.putExtra("url", homeurl);
						startActivity(intent);

					}
				});

				// 报名管理
				btnBaoMing.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(YaoQingActivity.this,
								YaoQingAppActivity.class);
						intent.putExtra("navtitle", "报名管理");
						intent.putExtra("invite_id", invite_id);
						startActivity(intent);
					}
				});

				// Cached under the position only after all listeners are bound, so later calls for
				// this position return the finished view.
				childs.put("" + position, v);
			}
			return v;
		}

		// 删除某项
		private void delete(int position) {
			// The cache is cleared because every later row shifts up one position; without
			// clearing, position 3 would keep showing the view built for the row that used to sit
			// there.
			mData.remove(position);
			childs.clear();
			notifyDataSetChanged();
			showAdd();
		}

		/**
		 * Clears only the cached views; readData clears mData itself just before calling this.
		 */
		private void removeAll() {
			childs.clear();
		}
	}

}
