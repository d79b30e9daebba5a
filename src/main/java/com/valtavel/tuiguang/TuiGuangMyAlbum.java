/*
 * Shows the signed-in user's albums in a paged grid loaded from the server, with an add button and
 * a tap that opens an album's photo list. readData posts the team and user ids with the page size
 * and currentPage, appends each returned album to mData, and refreshes MyAdapter, which draws from
 * mData using ImageLoader. A touch listener records the finger-down and finger-up Y positions. The
 * scroll listener uses them to load the next page when the grid nears its end after an upward
 * swipe, and isRead blocks overlapping loads. Any OK result from a started activity clears the
 * list and reloads from page one.
 */
package com.valtavel.tuiguang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuiGuangMyAlbum extends BaseActivity {

	/**
	 * Request code for the add-album screen.
	 */
	private static final int EDIT_RESULT = 8888;
	MyAdapter adapter; // 图片适配器
	private List<Map<String, Object>> mData; // 定义数据
	private ImageLoader imageLoader;
	private static final int STATE_ERROR = -1; // 错误
	private static final int STATE_FINISH = 1; // 完成
	GridView listview;
	StUser user;
	private int scrollStatePosition; // 滚动位置
	/**
	 * Page size, sent as the num query value.
	 */
	private int searchSize = 30;
	/**
	 * True when the last response held items; used only to decide whether to step currentPage
	 * back.
	 */
	private boolean isPage = false;// 能否分页
	private int currentPage = 1; // 当前页
	private boolean isMotionUp = false; // 手指是否已抬起
	private float currentDownY = 0.0f; // 按下时的Y坐标
	private float currentUpY = 0.0f;
	/**
	 * Set before a paging load and cleared in both callbacks, so a scroll cannot start a second
	 * load while one is running.
	 */
	private boolean isRead = false; // 是否锁定读取

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init, and with it the layout and the first load, runs only when the inherited isNet flag
		// is true.
		if (isNet) {
			init();
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		setContentView(R.layout.tuiguang_myphoto);
		
		TextView navTitle = (TextView) findViewById(R.id.navTitle);
		navTitle.setText("我的相册");
		// readData reads the team and user ids from this user, so it must be set before the first
		// load.
		user = MyApplication.getInstance().getUser_2();

		Button navBack = (Button) findViewById(R.id.navBtnBack);
		navBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button navBtnAdd = (Button) findViewById(R.id.navBtnAdd);
		View navBtnShare = findViewById(R.id.navBtnShare);
		navBtnShare.setVisibility(View.GONE);
		navBtnAdd.setVisibility(View.VISIBLE);
		navBtnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(TuiGuangMyAlbum.this,
						TuiGuangMyAlbumAdd.class);
				startActivityForResult(intent, EDIT_RESULT);
			}
		});

		// An empty list that the adapter and readData share; readData appends to it and the
		// adapter reads from it.
		mData = getData();
		listview = (GridView) findViewById(R.id.gridview);
		adapter = new MyAdapter(this);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is one of the maps readData built, so its keys are album_id, title and
				// img_url.
				String album_id = (String) ((Map<String, Object>) parent
						.getAdapter().getItem(position)).get("album_id");
				String title = (String) ((Map<String, Object>) parent
						.getAdapter().getItem(position)).get("title");

				Intent intent = new Intent(TuiGuangMyAlbum.this,
						TuiGuangMyphotoViewList.class);
				intent.putExtra("navtitle", title);
				intent.putExtra("album_id", album_id);

				// onActivityResult does not check request codes, so an OK result from this screen
				// also triggers a reload.
				startActivityForResult(intent, 100);
				
			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滑到底部附近且手指向上滑动时加载下一页
				if (!isRead && view.getLastVisiblePosition() >= view.getCount() - 2
						&& isMotionUp && currentDownY > currentUpY) {
					// Example: with 30 items, the check passes once position 28 or later is
					// visible, the finger has been lifted, and the down Y is larger than the up Y.
					// The page is advanced before the call because readData builds its URL from
					// currentPage.
					currentPage += 1;
					isRead = true;
					readData();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		listview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				float y = e.getY();
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isMotionUp = false;
					currentDownY = y;
					break;
				case MotionEvent.ACTION_UP:
					currentUpY = y;
					isMotionUp = true;
					break;
				}
				// Returns false so the grid still handles its own scrolling and item clicks.
				return false;
			}
		});

		imageLoader = new ImageLoader(this);
		// The first load, with currentPage at 1.
		readData();
	}

	/**
	 * 回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Clearing before the reload keeps rows from being duplicated, and the immediate notify
		// empties the grid while the request is in flight.
		if (resultCode == RESULT_OK) {
			mData.clear();
			currentPage = 1;
			adapter.notifyDataSetChanged();
			readData();
		}
	}

	/**
	 * 读取数据
	 */
	private void readData() {

		FinalHttp fh = new FinalHttp();
		String url = "https://api.app.example/?m=career&a=my_album&num="
				+ searchSize + "&p=" + currentPage;
		AjaxParams params = new AjaxParams();
		params.put("team_id", "" + user.getTeamId());
		params.put("user_id", "" + user.getUserId());
		fh.post(url, params, new AjaxCallBack<Object>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(Object t) {
				// Cleared before parsing so that a malformed response does not lock out further
				// paging.
				isRead = false;
				String content = t.toString();
				JSONObject jsonObject1;
				try {
					jsonObject1 = new JSONObject(content);

					if (jsonObject1.getString("status").equals("success")) {
						JSONArray data = new JSONArray(jsonObject1
								.getString("data"));
						int n = data.length();
						// An empty page marks the end. Stepping currentPage back means the next
						// swipe asks for the same page again instead of skipping ahead; for
						// example, an empty page 3 sets it to 2, and the next swipe requests 3.
						isPage = n > 0 ? true : false;
						for (int i = 0; i < n; i++) {
							try {
								JSONObject jsonObject = data.getJSONObject(i);

								Map<String, Object> map = new HashMap<String, Object>();

								map.put("album_id",
										jsonObject.getString("album_id"));
								map.put("title", jsonObject.getString("title"));
								map.put("img_url",
										jsonObject.getString("img_url"));
								mData.add(map);

							} catch (JSONException e) {
								// A malformed album entry is skipped while the rest of the page is
								// kept.
								e.printStackTrace();
							}
						}
						if (!isPage && currentPage > 1) {
							currentPage -= 1;
						}
						adapter.notifyDataSetChanged();
					} else {
						// A non-success status undoes the page advance and shows the server's msg.
						if (currentPage > 1) {
							currentPage -= 1;
						}
						Global.MakeText(TuiGuangMyAlbum.this,
								jsonObject1.getString("msg"));
					}
				} catch (JSONException e) {
					Global.MakeText(TuiGuangMyAlbum.this, "程序异常，请联系客服");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				isRead = false;
				// A failed request also undoes the page advance, so the same page is retried on
				// the next swipe.
				if (currentPage > 1) {
					currentPage -= 1;
				}
				Global.MakeText(TuiGuangMyAlbum.this, strMsg);

			}
		});
	}

	/**
	 * Returns a new, non-null list so that getCount works before any data arrives.
	 */
	private List<Map<String, Object>> getData() {
		return new ArrayList<Map<String, Object>>();
	}

	/**
	 * Holds the views of one grid cell, stored as the cell's tag so that recycled cells skip
	 * findViewById.
	 */
	public final class ViewHolder {
		public ImageView img;
		public TextView title;
		public ImageView check; // 是否选择
	}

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
		public Object getItem(int arg0) {
			return mData.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The item id is simply the position.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new cell is inflated only when there is no recycled view to reuse.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.gridview_list, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.check = (ImageView) convertView.findViewById(R.id.check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText((String) mData.get(position).get("title"));
			String img_url = (String) mData.get(position).get("img_url");

			// Recycled cells get a new URL on each bind, so the loader has to replace the image of
			// the reused ImageView.
			imageLoader.DisplayImage(img_url, holder.img);
			return convertView;
		}
	}

}
