/*
 * Shows the entries recorded against one invite_id as a paged list with pull-to-refresh, and lets
 * a long press delete an entry. onCreate sets up the pull handlers and starts the first page load;
 * readData posts the page number with the user's credentials and appends each returned row as a
 * map to mData, which MyAdapter reads directly. Three flags coordinate the requests: isrun blocks
 * a new request while one is pending, and isRefresh and isLoadMore tell the callback whether to
 * wipe the list first and which pull animation to end. delete asks the server to remove an entry
 * and, on success, drops that row from mData by position.
 */
package com.valtavel.yaoqing;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class YaoQingAppActivity extends BaseActivity{

	/**
	 * User record from the application; its team id, user id and tokey are sent with every request
	 * from this screen.
	 */
	private StUser stUser 							= null;

	private PullToRefreshListView mPullToRefreshView;
	/**
	 * Rows shared with MyAdapter. Each map holds string values under invite_app_id, truename,
	 * mobile, qq and date, all copied from the server response.
	 */
	private List<Map<String, Object>> mData;
	private ListView listview;
	MyAdapter adapter;
	
	/**
	 * Set by a pull-down or the initial load; onSuccess clears the list and cached views when it
	 * sees it.
	 */
	private boolean isRefresh 		= false;
	private boolean isLoadMore 		= false;
	/**
	 * One-based page number appended to the fetch request; moved forward before a load-more
	 * request and moved back when that page fails or comes back empty.
	 */
	private int currenPage 			= 1;
	private String invite_id;
	/**
	 * True while a fetch is in flight; every path that starts readData checks and sets it, and
	 * every callback path resets it.
	 */
	private boolean isrun			= false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_main);
        stUser = MyApplication.getInstance().getUser_2();
        
        // Identifies whose entries are listed; sent with both the fetch and the delete request.
        invite_id = getIntent().getStringExtra("invite_id");
        
        TextView navTitle = (TextView) findViewById(R.id.navTitle);
		navTitle.setText(getIntent().getStringExtra("navtitle"));
		
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
        // mData has to exist before MyAdapter is attached, since getCount reads it.
        mData = getData();
        
		mPullToRefreshView = (PullToRefreshListView) findViewById(R.id.yaoqing_app_pull_refresh_view);
		// BOTH enables pull-down (reload from page 1) and pull-up (next page) on the same list.
		mPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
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
				if(!isrun){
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
				if(!isrun){
					isrun = true;
					isLoadMore = true;
					// Example: on page 3, a pull-up requests page 4; if page 4 fails or returns no
					// rows, currenPage goes back to 3 so the next pull-up asks for page 4 again.
					currenPage = currenPage + 1;
					readData();
				}
			}
			
		});
        
		listview 		= mPullToRefreshView.getRefreshableView();
		adapter 		= new MyAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemLongClickListener(listviewOnItemLongClickHander);
		
		
		// The first load takes the same path as a pull-down: page 1 with isRefresh set.
		if(!isrun){
			isrun = true;
			
			isRefresh = true;
			currenPage = 1;
			readData();
		}
    }
	 AdapterView.OnItemLongClickListener listviewOnItemLongClickHander = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
			listview.requestFocusFromTouch();    
			listview.setSelection(index);
			
			// The item is the map stored in mData at that index, so invite_app_id is the server id
			// of the pressed row.
			Map map 					= (Map) arg0.getAdapter().getItem(index); 
			final String invite_app_id 	= (String) map.get("invite_app_id");
			DeleteDialog deleteDialog 	= new DeleteDialog(YaoQingAppActivity.this, "报名管理", "", new DeleteDialog.OnCustomDialogListener() {
		        @Override    
		        public void back(String types) {    
		        	if(types == "del"){
		        		// The index is kept so the matching row can be removed locally once the
		        		// server confirms.
		        		delete(invite_app_id, index);	
		        	}
		        }
		    });
		    deleteDialog.show();
			// Returning false leaves the long press unconsumed.
			return false;
		}
     };
     
	/**
	 * Starts empty; readData fills it.
	 */
	private List<Map<String, Object>> getData() {    
        return new ArrayList<Map<String, Object>>();
    }
	
	private void readData(){
		FinalHttp fh 		= new FinalHttp();
	  	// The page number travels in the query string; the other fields are posted as form
	  	// parameters.
	  	String url 			= "https://api.invite-service.example/?m=invite&a=get_invite_app&p="+currenPage;
		AjaxParams params 	= new AjaxParams();
		params.put("team_id", ""+stUser.getTeamId());
		params.put("user_id", ""+stUser.getUserId());
		params.put("tokey", stUser.getTokey());
		params.put("invite_id", invite_id);

		fh.post(url,params,new AjaxCallBack<Object>() {
			@Override
			public void onStart() {
				
			}
			@Override
			public void onSuccess(Object t) {
				// A refresh discards old rows and the adapter's cached views before the new page
				// is appended, so page 1 replaces the list rather than adding to it.
				if(isRefresh){
					mData.clear();
					adapter.removeAll();
					adapter.notifyDataSetChanged();
					isRefresh			= false;
					mPullToRefreshView.onRefreshComplete();
				}
				if(isLoadMore){
					isLoadMore = false;
					mPullToRefreshView.onRefreshComplete();
				}
				String jsonStr 		= t.toString(); 
				JSONObject results 	= null;
				try {
					results 		= new JSONObject(jsonStr);
					// Rows are added only for status success; data holds a JSON array serialized
					// as a string, which is parsed separately.
					if(results.getString("status").equals("success")){
						JSONArray rows 			= new JSONArray(results.getString("data"));
						Map<String, Object> item = null;
						int num 				= rows.length();
						for (int i = 0; i < num; i++) {
							JSONObject row 		= rows.getJSONObject(i);
							item 				= new HashMap<String, Object>();  
							item.put("invite_app_id", row.getString("id"));
				        	item.put("truename", row.getString("truename"));
				        	item.put("mobile", row.getString("mobile"));
				        	item.put("qq", row.getString("qq"));
				        	item.put("date", row.getString("date"));
				        	mData.add(item); 
						}
						if(num>0){
							adapter.notifyDataSetChanged();
						}else{
							// Rolling back only past page 1 keeps the counter at 1 or above.
							if(currenPage>1){
								currenPage--;
							}
						}
					}
					// Cleared whether or not status was success, so the next pull can start a
					// request.
					isrun			= false;
				} catch (JSONException e) {
					if(isRefresh){
						isRefresh			= false;
						mPullToRefreshView.onRefreshComplete();
					}
					if(isLoadMore){
						isLoadMore = false;
						mPullToRefreshView.onRefreshComplete();
					}
					isrun			= false;
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Failure adds no rows; it only ends the pull animation and, for a load-more,
				// undoes the page advance.
				if(isRefresh){
					isRefresh			= false;
					mPullToRefreshView.onRefreshComplete();
				}
				if(isLoadMore){
					isLoadMore = false;
					currenPage--;
					mPullToRefreshView.onRefreshComplete();
				}
				isrun			= false;
			}
		});
	}
	
	private void delete(String invite_app_id,final int position){
		ProgressTaskHttpPost progressTaskHttpPost 	= new ProgressTaskHttpPost(YaoQingAppActivity.this,0);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {	
			public void onComplete(JSONObject t) {
				if(t != null && t.length() > 0){ 
					try {
						if(t.getString("status").equals("success")){
							adapter.delete(position);
						}else{
							Global.Message(YaoQingAppActivity.this, t.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}else{
					Global.MakeText(YaoQingAppActivity.this, "网络异常，请联系管理员!");
				}
			}
		});	
		List<BasicNameValuePair> params 	= new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", ""+stUser.getTeamId()));
		params.add(new BasicNameValuePair("user_id", ""+stUser.getUserId())); 
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("invite_id", invite_id));
		params.add(new BasicNameValuePair("invite_app_id", invite_app_id));
		progressTaskHttpPost.setParams(params);
		progressTaskHttpPost.execute("https://api.invite-service.example/?m=invite&a=delete_invite_app");
	}
	
	/**
	 * Keeps one inflated row view per position in childs and ignores convertView, so each row's
	 * view is built and filled once, then reused as-is until the cache is cleared.
	 */
	public class MyAdapter extends BaseAdapter {   
		private LayoutInflater 		mInflater;    
		HashMap<String, View> 		childs 		= new HashMap<String, View>();
		private ImageLoader 		imageLoader;
		public MyAdapter(Context context){  
			this.mInflater 				= LayoutInflater.from(context); 
			imageLoader 				= new ImageLoader(context);
		}
		public int getCount() {
			return mData.size();
		}
		public Object getItem(int position) {
			return mData.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {	
			// A cached view keeps the text it was built with, so childs must be cleared whenever
			// rows change position or content.
			View v 					= childs.get(""+position);
			if(v == null){
				v 					= mInflater.inflate(R.layout.yaoqing_app_listview_item, null);
				TextView txt_truename 	= (TextView) v.findViewById(R.id.txt_truename);
				TextView txt_addtime 	= (TextView) v.findViewById(R.id.txt_addtime);
				TextView txt_mobile 	= (TextView) v.findViewById(R.id.txt_mobile);
				TextView txt_qq 		= (TextView) v.findViewById(R.id.txt_qq);
		        
		        txt_truename.setText(""+mData.get(position).get("truename").toString());
		        txt_addtime.setText(""+mData.get(position).get("date").toString());
		        txt_mobile.setText("手机号："+mData.get(position).get("mobile").toString());
		        txt_qq.setText("QQ："+mData.get(position).get("qq").toString());    
		        childs.put(""+position, v);
			}
			return v;
		}
		/**
		 * Clearing the cache is needed because later rows shift down one position; removing row 2
		 * of 5 would otherwise show the removed row's cached view at position 2.
		 */
		private void delete(int position) {
			mData.remove(position);
			childs.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Only drops cached views; the caller clears mData itself.
		 */
		private void removeAll(){
			childs.clear();
		}
	}
}
