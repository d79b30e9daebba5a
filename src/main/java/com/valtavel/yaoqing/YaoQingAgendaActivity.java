/*
 * Shows the agenda entries of one invitation, whose id comes from the "invite_id" intent extra, as
 * a paged list with pull-down refresh and pull-up load-more. Pull handlers and onCreate set
 * isRefresh or isLoadMore, adjust currenPage and call readData, which posts to the server and
 * appends parsed rows to mData; MyAdapter renders mData. The isrun flag keeps at most one list
 * request in flight, and the callbacks clear it on success, parse error and failure. Tapping a row
 * or the add button opens YaoQingAgendaUpdateActivity with request 1001, and an OK result reloads
 * page 1. A long press opens a delete dialog whose confirmation posts a delete and removes the row
 * locally on success.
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
import android.widget.ListView;
import android.widget.TextView;

import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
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

public class YaoQingAgendaActivity extends BaseActivity {
	

	/**
	 * Current user, read in onCreate; its team id, user id and token are sent with every list and
	 * delete request.
	 */
	private StUser				stUser = null;
	
	MyAdapter adapter;
	ListView listview;
	/**
	 * Row data shared with MyAdapter; each map holds the keys agenda_id, title, start_time and
	 * end_time, filled in readData.
	 */
	private List<Map<String, Object>> mData;
	private PullToRefreshListView mPullToRefreshView;
	
	/**
	 * Sent with list and delete requests and passed on to the editor screen.
	 */
	private String invite_id;

	/**
	 * Tells the readData callback what kind of load is running: a refresh clears old rows first,
	 * and either flag makes it finish the pull indicator.
	 */
	private boolean isRefresh = false;
	private boolean isLoadMore = false;
	
	/**
	 * Page number put into the list URL; a refresh resets it to 1, and a pull-up raises it by one.
	 */
	private int currenPage = 1;
	
	/**
	 * True while a list request is running; the pull handlers and onCreate start no new request
	 * while it is set.
	 */
	private boolean isrun = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yaoqing_agenda);
		
		stUser = MyApplication.getInstance().getUser_2();
		
		invite_id = getIntent().getStringExtra("invite_id");
		
		((TextView)findViewById(R.id.navTitle)).setText("议程管理");
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		
		Button navBtnAdd = (Button)findViewById(R.id.navBtnAdd);
		navBtnAdd.setVisibility(View.VISIBLE);
		navBtnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(YaoQingAgendaActivity.this, YaoQingAgendaUpdateActivity.class);
				intent.putExtra("invite_id", invite_id);
				// An empty agenda_id is sent here, while a row tap sends that row's id; both use
				// request code 1001 so onActivityResult reloads after either.
				intent.putExtra("agenda_id", "");
				intent.putExtra("navtitle", "添加议程");
				startActivityForResult(intent, 1001);
			}
		});
		
		mData = getData();
        
 		mPullToRefreshView = (PullToRefreshListView) findViewById(R.id.yaoqing_agenda_pull_refresh_view);

		// BOTH lets the list be pulled from top and bottom, which calls onPullDownToRefresh and
		// onPullUpToRefresh respectively.
		mPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
		
		// The (true, false) proxy sets the header labels shown when pulling down; the (false,
		// true) proxy below sets the footer labels shown when pulling up.
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新");
		mPullToRefreshView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
		
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setRefreshingLabel("加载中...");
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多");
		mPullToRefreshView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
		
		mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);	
				// While a load is running, this pull starts no request.
				if (!isrun) {
					isrun = true;
					isRefresh = true;
					currenPage = 1;
					readData();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);		
				if (!isrun) {
					isrun = true;
					isLoadMore = true;
					// The page is advanced before the request; the callback steps it back on a
					// failed load or an empty page.
					currenPage++;
					readData();
				}
			}
		});
		
		listview = mPullToRefreshView.getRefreshableView();
		
		adapter = new MyAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemLongClickListener(listviewOnItemLongClickHander);
		listview.setOnItemClickListener(listviewOnItemClickHandler);
		
		// First load of page 1; isrun starts false, so this request is sent when the screen is
		// created.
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

		// -1: 表示确认
		if (resultCode == RESULT_OK) {
			
			switch (requestCode) {
			
			case 1001:
				
				// Reloads from page 1 so an added or edited entry shows; isRefresh makes the
				// callback drop the old rows first.
				isRefresh = true;
				currenPage = 1;
				readData();
				
				
				break;
			}
		}
	}
	
	private void readData() {

		FinalHttp finalHttp = new FinalHttp();
		
		// Page number goes in the query string, e.g. currenPage 3 gives "&p=3".
		String url = "https://api.agenda-service.example/?m=invite&a=agenda" + "&p=" + currenPage;

		AjaxParams params = new AjaxParams();
		
		params.put("team_id", stUser.getTeamId() + "");
		params.put("user_id", stUser.getUserId() + "");
		params.put("tokey", stUser.getTokey());
		
		params.put("invite_id", invite_id);
		

		finalHttp.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onStart()
			{	
			}

			@Override
			public void onSuccess(Object t) {

				// Old rows are cleared only once a response arrives, so they stay visible while
				// the request is pending; the adapter's position-keyed view cache is cleared with
				// them.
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
					
					JSONObject result = new JSONObject(content);
					
					// A status other than "success" adds no rows, but isrun is still cleared
					// below.
					if (result.getString("status").equals("success")) {
						
						// The "data" field is read as a string and parsed again as a JSON array.
						JSONArray data = new JSONArray(result.getString("data"));
						
						int count = data.length();
						for (int i = 0; i < count; i++) {
							
							JSONObject item = data.getJSONObject(i); 

							Map<String, Object> map = new HashMap<String, Object>();
							map.put("agenda_id", item.getString("id"));
							map.put("title", item.getString("title"));
							map.put("start_time", item.getString("start_time"));
							map.put("end_time", item.getString("end_time"));

							
							mData.add(map);
						}
						
						// An empty page undoes the increment: at page 3 with no rows, currenPage
						// goes back to 2, so the next pull-up asks for page 3 again. Page 1 is
						// never decremented.
						if (count > 0) {
							adapter.notifyDataSetChanged();
						}
						else {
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
					
					// Cleared on a parse error too, so later pulls can still load.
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
					// A failed load-more steps the page back so the same page is requested on the
					// next pull-up.
					currenPage--;
					mPullToRefreshView.onRefreshComplete();
				}
				isrun = false;
			}
		});

	}
	
	
	/**
	 * Listview长按事件处理函数
	 * 
	 */
	AdapterView.OnItemLongClickListener listviewOnItemLongClickHander = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {

			// 先获取焦点并选中当前项
			listview.requestFocusFromTouch();
			listview.setSelection(position);

			// The row's id and position are captured here for use in the dialog callback after the
			// user confirms.
			final String agenda_id = (String) ((Map) adapterView.getAdapter().getItem(position)).get("agenda_id");
			
			DeleteDialog deleteDialog = new DeleteDialog(YaoQingAgendaActivity.this, "议程管理","",new DeleteDialog.OnCustomDialogListener() {

				@Override
				public void back(String types) {
					if (types == "del") {
						YaoQingAgendaActivity.this.delete(agenda_id, position);
					}
				}
				
			});
			deleteDialog.show(); 
			
			// Returning true consumes the long press, so the item click listener does not also
			// open the editor.
			return true;
		}
	};
	
	AdapterView.OnItemClickListener listviewOnItemClickHandler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, final int position, long t_id) {

			
			final String agenda_id = (String) ((Map) adapterView.getAdapter().getItem(position)).get("agenda_id");
			final String name = (String) ((Map) adapterView.getAdapter().getItem(position)).get("name");

			Intent intent = new Intent();
			intent.setClass(YaoQingAgendaActivity.this, YaoQingAgendaUpdateActivity.class);
			intent.putExtra("invite_id", invite_id);
			intent.putExtra("agenda_id", agenda_id);
			intent.putExtra("navtitle", "更新议程");
			startActivityForResult(intent, 1001);
		}
	};
	
	
	private void delete(final String agenda_id, final int position) {
		
		ProgressTaskHttpPost task = new ProgressTaskHttpPost(this, 2);
		task.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {

			@Override
			public void onComplete(JSONObject result) {

				// A null or empty result is shown to the user as a network error.
				if (result == null || result.length() <= 0) {

					Global.MakeText(YaoQingAgendaActivity.this, "网络异常，请联系管理员!");
					return;
				}

				try {

					if (result.getString("status").equals("success")) {
						
						// On success only the local row at this position is removed; the list is
						// not reloaded from the server.
						adapter.delete(position);
					}
					else {
						
						Global.Message(YaoQingAgendaActivity.this, result.getString("msg"));
					}

				}
				catch (JSONException e) {

					e.printStackTrace();
				}

			}
		});

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("agenda_id", agenda_id));
		params.add(new BasicNameValuePair("invite_id", invite_id));
		
		task.setParams(params);
		task.execute("https://api.agenda-service.example/?m=invite&a=agenda_del");

	}
	
	public class MyAdapter extends BaseAdapter{
		
        private android.view.LayoutInflater mInflater;
        /**
         * Row views cached by position as a string key; getView returns the cached view and
         * ignores convertView, so a row's text is set only when its view is first built.
         */
        HashMap<String,View> childs = new HashMap<String, View>();
 
        public MyAdapter(Context context){
            //根据context上下文加载布局
            this.mInflater = LayoutInflater.from(context);
        }
 
        @Override
        public int getCount(){
            //How many items are in the data set represented by this Adapter.
            //在此适配器中所代表的数据集中的条目数
            return mData.size();
        }
 
        @Override
        public Object getItem(int position){
            //Get the data item associated with the specified position in the data set.
            //获取数据集中与指定索引对应的数据项
            return mData.get(position);
        }
 
        /**
         * The position doubles as the row id.
         */
        @Override
        public long getItemId(int position){
            //Get the row id associated with the specified position in the list.
            //获取在列表中与特定位置对应的行id
            return position;
        }
 
        //Get a View that displays the data at the specified position in the data set.
        //获取一个在数据集中指定索引的视图来显示数据
        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
        	
            //按位置缓存视图，缓存中没有时才创建View
            View view = childs.get("" + position);
            if (view == null) {
            	
                //根据自定义的Item布局加载布局
                view = mInflater.inflate(R.layout.yaoqing_agenda_listview_item, null);
                
                TextView txt_title = (TextView)view.findViewById(R.id.txt_title);
                TextView txt_time = (TextView)view.findViewById(R.id.txt_time);

                txt_title.setText(mData.get(position).get("title").toString());
                txt_time.setText(mData.get(position).get("start_time") + " - " + mData.get(position).get("end_time"));

                childs.put("" + position, view);
            }
 
            return view;
        }
        
        private void delete(int position){
        	mData.remove(position);
        	// Cached views are keyed by position, so removing one row shifts every later row;
        	// clearing forces them to be rebuilt. E.g. after deleting row 0 of 3, the old row 1 is
        	// now at position 0 and would otherwise still show the deleted row's view.
        	childs.clear();
        	notifyDataSetChanged();
        }
        
        /**
         * Clears only the view cache; the caller empties mData separately before notifying the
         * list.
         */
        private void removeAll(){
        	childs.clear();
        }
	}

	
}
