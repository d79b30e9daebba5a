/*
 * Lists the user's saved business cards in a pull-to-refresh list, fetching the collect endpoint
 * one page at a time. Pull-down resets to page 1 and replaces the list, while pull-up asks for the
 * next page and appends to it. The flags isrun, isRefresh and isLoadMore are shared between the
 * pull listeners and the HTTP callbacks. isrun blocks a second request while one is running; the
 * other two tell onSuccess and onFailure whether to clear the data and how to end the refresh
 * indicator. mData backs MyAdapter, and tapping a row opens that card's URL in WebViewPreview.
 */
package com.valtavel.wmp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.valtavel.layout.WebViewPreview;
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

/**
 * 名片夹
 */
public class WmpCardActivity extends BaseActivity {

	private StUser stUser = null;
	private PullToRefreshListView mPullToRefreshView;
	ListView listview;
	MyAdapter adapter;
	

	/**
	 * Set by a pull-down or the initial load; onSuccess uses it to drop the old rows before adding
	 * the first page.
	 */
	private boolean isRefresh=false;
	/**
	 * Set by a pull-up; onFailure uses it to undo the page increment.
	 */
	private boolean isLoadMore=false;
	/**
	 * Rows shared with MyAdapter; each map holds the string fields id, username, truename, icon,
	 * mobile, added_date and url.
	 */
	private List<Map<String,Object>> mData=new ArrayList<Map<String, Object>>();
	/**
	 * True while a request is in flight; the success, parse-error and failure paths all reset it
	 * so the next pull can start.
	 */
	private boolean isrun =false;
	/**
	 * Page number sent as the p query parameter, starting at 1.
	 */
	private int currenPage=1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wpcard);
		stUser = MyApplication.getInstance().getUser_2();
		
		((TextView) findViewById(R.id.navTitle)).setText("名片夹");
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		//隐藏
		findViewById(R.id.navBtnShare).setVisibility(View.INVISIBLE);

		
		mPullToRefreshView = (PullToRefreshListView) findViewById(R.id.wmpcard_pull_refresh_view);
		// BOTH enables pull-down at the header and pull-up at the footer; the labels below are set
		// separately for each end.
		mPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);		
		
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				"正在刷新...");
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新");
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");

		mPullToRefreshView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"加载中...");
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多");
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");		
		mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(),
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);	
					
					// A pull made while a request is still running starts no new request.
					if (!isrun) {				
						isrun = true;
						isRefresh = true;
						currenPage=1;
						readData();
					}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Do work to refresh the list here.

				if (!isrun) {				
					isrun = true;
					isLoadMore = true;
					// The page is advanced before the request and stepped back on an empty,
					// non-success or failed reply. For example, from page 1 a pull-up asks for
					// p=2; an empty reply returns currenPage to 1, so the next pull-up asks for
					// page 2 again.
					currenPage++;
					readData();
				}
				
				
			}
			
		});
		listview = mPullToRefreshView.getRefreshableView();

		adapter=new MyAdapter(WmpCardActivity.this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(listviewOnItemClickHandler);
		
		// The initial load follows the same path as a pull-down, so the first page fills an empty
		// list.
		if (!isrun) {				
			isrun = true;
			isRefresh = true;
			currenPage=1;
			readData();
		}
		
	}
	
	private void readData(){
		FinalHttp fh = new FinalHttp();
		// The page number goes in the query string, while the credentials go in the POST body.
		String url = "https://api.app.example/?m=mp&a=collect&p="+this.currenPage;
		AjaxParams params = new AjaxParams();
		params.put("team_id", ""+stUser.getTeamId());
		params.put("user_id", ""+stUser.getUserId());
		params.put("tokey", stUser.getTokey());
		
		fh.post(url, params, new AjaxCallBack<Object>() {   
			public void onStart() {
			}

			public void onSuccess(Object response) {
				// Old rows and cached row views are cleared before the reply is parsed, so a
				// refresh replaces rather than appends; the clearing happens even if parsing later
				// fails.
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
				String str = response.toString();
				try {
					JSONObject result = new JSONObject(str);
					if (result.getString("status").equals("success")) {
						// "data" is a JSON array encoded as a string and parsed again. A missing
						// key in any element throws JSONException, leaving earlier rows of that
						// page in mData without a notifyDataSetChanged.
						JSONArray items = new JSONArray(result.getString("data"));
						int rows = items.length();					
						for (int i = 0; i < rows; ++i) {
							JSONObject jsonObject = items.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", jsonObject.getString("id"));
							map.put("username", jsonObject.getString("username"));
							map.put("truename", jsonObject.getString("truename"));
							map.put("icon", jsonObject.getString("icon"));
							map.put("mobile", jsonObject.getString("mobile"));
							map.put("added_date", jsonObject.getString("added_date"));
							map.put("url", jsonObject.getString("url"));
							mData.add(map);		
						}
						if (rows > 0) {							
							adapter.notifyDataSetChanged();
						} else {
							// An empty page means the end of the list was reached; stepping back
							// keeps the next pull-up on the same page number.
							if (currenPage > 1) {
								currenPage--;
							}						
						}					
					} else if (currenPage > 1) {
						currenPage--;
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
					// Resets the busy flag so a malformed reply does not block further pulls.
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
					// Undoes the increment from onPullUpToRefresh, so a retry asks for the same
					// page.
					currenPage--;
					mPullToRefreshView.onRefreshComplete();
				}
				isrun = false;
			}
		});
	}
	
	/**
	 * Reads truename and url from the tapped row's map and opens the card page with a title built
	 * from the name.
	 */
	AdapterView.OnItemClickListener listviewOnItemClickHandler = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			@SuppressWarnings("unchecked")
			String truename = (String) ((Map<String, Object>) parent.getAdapter()
					.getItem(position)).get("truename");
			
			@SuppressWarnings("unchecked")
			String url = (String) ((Map<String, Object>) parent.getAdapter()
					.getItem(position)).get("url");
			
			Intent it = new Intent(WmpCardActivity.this, WebViewPreview.class);
			it.putExtra("navtitle", truename+"的微名片");
			it.putExtra("url", url);
			startActivity(it);
		}	
	};
	
	/**
	 * Adapter over mData that builds each row view once per position and keeps it in childs
	 * instead of using convertView; removeAll drops that cache so a refresh rebuilds the rows from
	 * new data.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ImageLoader imageLoader;
		
		/**
		 * Row views keyed by the position as a string. A cached entry is returned as is, so its
		 * text and icon reflect the data from when it was built, until removeAll runs.
		 */
		HashMap<String, View> childs = new HashMap<String, View>();

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			this.imageLoader = new ImageLoader(context);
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
			View view = childs.get("" + position);
			if (view == null) {
				view = mInflater.inflate(R.layout.wmp_card_listview_item, null);
				ImageView img_icon = (ImageView) view.findViewById(R.id.img_icon);
				TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
				TextView txt_mobile = (TextView) view.findViewById(R.id.txt_mobile);
				TextView txt_added_date = (TextView) view.findViewById(R.id.txt_added_date);
				
				txt_title.setText(mData.get(position).get("truename").toString());
				txt_mobile.setText(mData.get(position).get("mobile").toString());
				txt_added_date.setText(mData.get(position).get("added_date").toString());
				
				String icon = mData.get(position).get("icon").toString();
				// The icon is loaded through ImageLoader from the URL string stored in the row.
				imageLoader.DisplayImage(icon, img_icon);
				
				childs.put("" + position, view);
			}
			return view;
		}
		
		private void removeAll() {
			childs.clear();
		}
	}
	
}
