/*
 * Shows the current user's team members in a pull-to-refresh list, with header buttons that open
 * the profile, invite, upline, newest-members and search screens. Each resume loads the saved
 * StUser on a worker thread and hands it to a main-thread handler, which shows the avatar and
 * starts the first page load. readData posts the page number and the user's credentials. It parses
 * the JSON reply into row maps in mData, which MyAdapter draws, and into Friend objects that
 * another thread saves to the database. The flags isrun, isRefresh and isLoadMore work with
 * currenPage so that gestures start at most one request at a time and the page number rolls back
 * when a page fails or comes back empty.
 */
package com.valtavel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.valtavel.image.CircleImageView;
import com.valtavel.image.ImageLoader;
import com.valtavel.me.MeActivity;
import com.valtavel.me.MeYaoQingActivity;
import com.valtavel.pullrefresh.PullToRefreshBase;
import com.valtavel.pullrefresh.PullToRefreshListView;
import com.valtavel.sqlite.Friend;
import com.valtavel.sqlite.FriendDao;
import com.valtavel.sqlite.StUser;
import com.valtavel.team.TeamParentListActivity;
import com.valtavel.team.TeamShangXianActivity;
import com.valtavel.team.TeamUserDetailActivity;
import com.valtavel.team.TeamUserListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamFragment extends Fragment{

	MyAdapter adapter;
	ListView listview;
	/**
	 * Row data shared with MyAdapter. Each map holds one JSON item's string fields under the same
	 * keys the adapter reads.
	 */
	private List<Map<String, Object>> mData;
	private PullToRefreshListView mPullToRefreshView;
	
	MainTabActivity activity;
	private CircleImageView navImgUser;
	
	private ImageLoader imageLoader;
	private FriendDao friendDao;
	/**
	 * Null until the handler receives the saved user; both pull listeners do nothing while it is
	 * null, because readData takes the team and user ids from it.
	 */
	private StUser stUser = null;

	/**
	 * Friend records parsed from the most recent reply only; they are replaced on each successful
	 * response.
	 */
	private List<Friend> friends;
	
	//分页传 boolean
	private boolean isRefresh = false;
	/**
	 * Set by the matching gesture so the response callbacks know which indicator to close and
	 * whether to clear the old rows first.
	 */
	private boolean isLoadMore = false;
	/**
	 * Page to request; reset to 1 on refresh, raised by one on load-more and lowered again when
	 * that load fails or brings no rows.
	 */
	private int currenPage = 1;
	
	/**
	 * Keeps requests from overlapping: set before each readData call and cleared again by the
	 * response callbacks.
	 */
	private boolean isrun = false;
	
	@Override
    public void onAttach(Activity activity){
           super.onAttach(activity);            
    }
	
	 @Override
	    public void onCreate(final Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);	       
	    }
	 
	 @Override
	    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {	        
	        // Only inflates the layout here; the views are wired in onActivityCreated, once the
	        // host activity exists.
	        return inflater.inflate(R.layout.team_main, container, false);
	    }
	 
	 @Override
	    public void onActivityCreated(final Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        
	        // The host is cast to MainTabActivity, so this fragment must be attached to that
	        // activity.
	        activity = (MainTabActivity) getActivity();
	       
	        imageLoader = new ImageLoader(activity);
	        friendDao = new FriendDao(activity);
	        
	        TextView navTitle = (TextView) getView().findViewById(R.id.navTitle);
	        navTitle.setText("团队");
	        
	        
	        // The back button is hidden, and the avatar and search buttons are shown in the same
	        // header instead.
	        getView().findViewById(R.id.navBtnBack).setVisibility(View.GONE);
	        
	        navImgUser = (CircleImageView) getView().findViewById(R.id.navImgUser);
	        navImgUser.setVisibility(View.VISIBLE);
	        navImgUser.setOnClickListener(new View.OnClickListener() {
	            public void onClick(final View v) {
	            	Intent intent = new Intent(activity, MeActivity.class);                	
                    startActivity(intent);	  
	            }
	        });
	        
	        this.getView().findViewById(R.id.btn_yaoqing).setOnClickListener(new View.OnClickListener() {
	            public void onClick(final View v) {
	            	Intent intent = new Intent(activity, MeYaoQingActivity.class);     
	                startActivity(intent);      	                
	            }
	        });
	        
	        this.getView().findViewById(R.id.btn_zhitui).setOnClickListener(new View.OnClickListener() {
	            public void onClick(final View v) {
	            	Intent intent = new Intent(activity, TeamShangXianActivity.class);     
	                startActivity(intent);      	                
	            }
	        });
	        
	        this.getView().findViewById(R.id.btn_new).setOnClickListener(new View.OnClickListener() {
	            public void onClick(final View v) {
	            	Intent intent = new Intent(activity, TeamUserListActivity.class); 
	            	intent.putExtra("nav_title", "今日最新加入");
	            	intent.putExtra("types", 2);
	                startActivity(intent); 	            		   
	            }
	        });
		 	      	    	    		 	
	    	this.getView().findViewById(R.id.navBtnShare).setVisibility(View.GONE);
	        
	        final Button navBtnSearch = (Button) getView().findViewById(R.id.navBtnSearch);
	        navBtnSearch.setVisibility(View.VISIBLE);
	        navBtnSearch.setOnClickListener(new View.OnClickListener() {
	            public void onClick(final View view) {
	            	Intent intent = new Intent(getActivity(), TeamParentListActivity.class);   
	                intent.putExtra("nav_title", "查找");	                
	            	startActivity(intent);       		
	            }
	        });	        
	       
	        // Starts empty, and the same list object is kept for the fragment's life, because the
	        // adapter reads mData directly and refreshes clear it in place.
	        mData = getData(); 
	        mPullToRefreshView = (PullToRefreshListView)getView().findViewById(R.id.team_pull_refresh_view); 	       
	        mPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
	        // The first three labels are the pull-down refresh texts and the next three are the
	        // pull-up load-more texts.
	        mPullToRefreshView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
	        mPullToRefreshView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新");
	        mPullToRefreshView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");	        
	        
	        mPullToRefreshView.getLoadingLayoutProxy(false, true).setRefreshingLabel("加载中...");
	        mPullToRefreshView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多");
	        mPullToRefreshView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
	        mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

	            @Override
	            public void onPullDownToRefresh(
	                    PullToRefreshBase<ListView> refreshView) {
	            	// Do work to refresh the list here.  
		            String label = DateUtils.formatDateTime(activity.getApplicationContext(), System.currentTimeMillis(),  
		                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);     
		            // Stamps the last-updated label with the current date and time before deciding
		            // whether to load.
		            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

		            // Ignored while a request is running or before the user is loaded; otherwise
		            // restarts at page 1 and marks the refresh so onSuccess drops the old rows.
		            if(!isrun && stUser != null){
		            	isrun = true;
		            	isRefresh = true;
		            	currenPage = 1;
		            	readData("");  
		            }  
	            }

	            @Override
	            public void onPullUpToRefresh(
	                    PullToRefreshBase<ListView> refreshView) {
	            	// Do work to refresh the list here.  
		            String label = DateUtils.formatDateTime(activity.getApplicationContext(), System.currentTimeMillis(),  
		                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);     
		            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);  

		            if(!isrun && stUser != null){

		            	isrun = true;
		            	isLoadMore = true;
		            	// Advances the page before the request, for example from 2 to 3; a failure
		            	// or an empty reply moves it back to 2.
		            	currenPage = currenPage +1;		                 
		            	readData("");		            		
		            }  
	            }           	    
	        });	       
	   
	        
	        
	        listview = mPullToRefreshView.getRefreshableView(); 
	        adapter = new MyAdapter(getActivity());
	        listview.setAdapter(adapter);
	        listview.setDivider(null);
	        
			//监听按钮
			listview.setOnItemClickListener(listviewOnItemClickHandler);
			
			
	    }
	 
	 @Override
		public void onResume() {
			super.onResume(); 
			
			// Runs on every resume, so coming back to this screen reloads the user and the first
			// page.
			onLoadData();
				
		}
	 
		private void onLoadData(){
			
			// Reads the preferences off the main thread, then passes the result to handler, which
			// was created with the fragment and so runs its work on the main thread.
			new Thread(new Runnable() {

				@Override
				public void run() {					
					StUser stUsers = MyApplication.getInstance().getUser_2();										
					Message msg = new Message();
					// handleMessage does not check what, so every message is treated as a loaded
					// user.
					msg.what = 1;
					msg.obj = stUsers;					
					handler.sendMessage(msg);					
				}
			}).start();
		}
		
		private Handler handler = new Handler(){
			public void handleMessage(Message msg){
				
				// stUser is assigned only here; getUser_2 always builds a new object, so the
				// page-1 load starts unless a request is already running.
				stUser = (StUser)msg.obj;
				if (stUser != null){
					imageLoader.DisplayImage(stUser.getIcon(), navImgUser);
					
					
					if(!isrun){						
						isrun = true;
						isRefresh = true;
						currenPage = 1;
						readData("");						
					}
				}
			}			
		};

		/**
		 * Looks up the tapped row's map and reads its user_id; taps on the row's own buttons are
		 * handled in MyAdapter.
		 */
		AdapterView.OnItemClickListener listviewOnItemClickHandler					

		= new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map  = (Map<String, Object>)adapterView.getAdapter().getItem(position);		   
				final String  user_id  = (String) map.get("user_id");
			}		

		};
	 
		private void readData(final String keyWords){ 
			
		
			FinalHttp fh = new FinalHttp();
			// The page number goes in the query string, for example p=2 after one pull-up from
			// page 1; the other fields go in the POST body.
			String url = "https://api.teamapp.example/?m=team&a=user_list&p="+ currenPage;
			
			AjaxParams param = new AjaxParams(); //参数			
			// The ids and tokey come from stUser, so readData may run only after the handler has
			// set it. Every caller here passes an empty keyWords, and parent_id repeats the user
			// id.
			param.put("team_id", ""+ stUser.getTeamId());
			param.put("user_id", ""+ stUser.getUserId());
			param.put("tokey", stUser.getTokey());	
			param.put("keywords", ""+ keyWords);
			param.put("parent_id", ""+ stUser.getUserId());
			
			
			fh.post(url, param, new AjaxCallBack<Object>( ) {
				public void onStart() {
				}
				@Override
				public void onSuccess(Object obj) {
					
					// On refresh the old rows and the adapter's cached row views are dropped
					// before new rows arrive, because that cache is keyed by position and would
					// otherwise show stale rows.
					if (isRefresh) {
						mData.clear();
						adapter.removeAll();
						adapter.notifyDataSetChanged();

						isRefresh = false;
						mPullToRefreshView.onRefreshComplete();
					}
					// On load-more nothing is cleared, so new rows are appended after the existing
					// ones.
					if (isLoadMore) {
						isLoadMore = false;
						mPullToRefreshView.onRefreshComplete();
					}
										
					String strResult = obj.toString();
					try {
						
						friends = null;
						friends = new ArrayList<Friend>();
						
						JSONObject jobj1=new JSONObject(strResult);
						
						
						// A status other than success adds no rows and leaves currenPage
						// unchanged.
						String  status = jobj1.getString("status");
						if(status.equals("success")){	
							
							
							
							// The data field is read as a string and parsed again as an array.
							JSONArray jarray = new JSONArray(jobj1.getString("data")); 
							int n  = jarray.length();						
							for(int i = 0 ;i < n; i++){
								
								JSONObject cjson =jarray.getJSONObject(i);	
								
								Friend friend = new Friend();

								Map<String, Object> map = new HashMap<String, Object>();			
								map.put("user_id", cjson.getString("user_id"));
								map.put("truename", cjson.getString("truename"));
								map.put("icon", cjson.getString("icon"));
								map.put("bbs_intro", cjson.getString("bbs_intro"));
								map.put("province", cjson.getString("province"));
								map.put("city", cjson.getString("city"));
								map.put("member_num", cjson.getString("member_num"));
								
								
								
								// user_id is parsed as an integer for the Friend record but kept
								// as text in the row map.
								friend.setUserId(Integer.valueOf(cjson.getString("user_id")));
								friend.setTrueName(cjson.getString("truename"));
								friend.setIcon(cjson.getString("icon"));
								friend.setBbsIntro(cjson.getString("bbs_intro"));
								friend.setProvince(cjson.getString("province"));
								friend.setCity(cjson.getString("city"));
								friend.setMemberNum(cjson.getString("member_num"));
								friend.setAddedDate(cjson.getString("added_date"));
								friend.setsex(cjson.getString("sex"));
								friend.setMemberType(cjson.getString("member_type"));
								friend.setPersonLevel(cjson.getString("person_level"));
								friend.setUserName(cjson.getString("username"));
								friend.setIsMySite(cjson.getString("is_mysite"));
								friend.setMobile(cjson.getString("mobile"));
								
								friends.add(friend);
								mData.add(map);
							}				
							
							if(friends.size()!=0){
								// Copied into a final local so the worker thread keeps this batch
								// even after the next reply replaces friends.
								final List<Friend> loaded = friends;
								new Thread(new Runnable() {

									@Override
									public void run() {																			
										friendDao.InsertFriendListIntoDb(loaded);
									}
								}).start();
								
								adapter.notifyDataSetChanged();
							}
							else{						
								// An empty load-more page undoes the increment, for example from
								// page 3 back to 2, so the next pull asks for page 3 again; page 1
								// is never lowered.
								if(currenPage > 1){						
									currenPage = currenPage -1;								
								}												
							}							
						}  
						
						isrun = false;	
					} catch (JSONException e) {
						// A parse error undoes the page increment the same way, and the flags and
						// indicator are reset so the next gesture can start a request.
						if (currenPage > 1) {
							currenPage = currenPage - 1;
						}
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
						// Only a failed load-more lowers the page. Load-more raised the page
						// first, so it drops back to at least 1, while a refresh stays at page 1.
						currenPage = currenPage - 1;
						isLoadMore = false;
						mPullToRefreshView.onRefreshComplete();
					}
					isrun = false;						
				}
			});     
		}
	
		private List<Map<String, Object>> getData() {
			return new ArrayList<Map<String, Object>>();
		}
		 
		
		/**
		 * Builds each row's view once per position and caches it in childs under the position as a
		 * string key. On later calls it returns the cached view and ignores convertView; removeAll
		 * empties the cache when a refresh replaces the rows.
		 */
		public class MyAdapter extends BaseAdapter {
			HashMap<String, View> childs = new HashMap<String, View>();
			private LayoutInflater mInflater;
			private ImageLoader imageLoader;
			public MyAdapter(Context context) {
				this.mInflater = LayoutInflater.from(context);				
				imageLoader = new ImageLoader(context);
				
			}

			public int getCount() {				
				return mData.size();
			}
			public Object getItem(int position) {
				return mData.get(position);
			}
			public long getItemId(int arg0) {
				return arg0;
			}
			public View getView(final int position, View convertView, ViewGroup parent) {	
						    		    											
					// A cached view is returned unchanged, so a row's contents stay fixed until
					// removeAll; this holds only because rows are appended between refreshes and
					// never reordered.
					View view = childs.get("" + position);
					if (view == null) {

						convertView = mInflater.inflate(R.layout.team_listview_item, null);
						
						ImageView img_icon = (ImageView) convertView.findViewById(R.id.img_icon);	
						TextView txt_title = (TextView) convertView.findViewById(R.id.txt_title);
						TextView txt_info = (TextView) convertView.findViewById(R.id.txt_info);	
						TextView txt_city = (TextView) convertView.findViewById(R.id.txt_city);	
						TextView txt_num = (TextView) convertView.findViewById(R.id.txt_num);
						
						
						final String user_id = mData.get(position).get("user_id").toString();
						final String truename = mData.get(position).get("truename").toString();
						// Captured as finals so the click listeners below can use this row's
						// values.
						final String member_num = mData.get(position).get("member_num").toString();
						
						txt_title.setText(truename);	
						txt_info.setText(mData.get(position).get("bbs_intro").toString());
						txt_city.setText(mData.get(position).get("province").toString()+" "+mData.get(position).get("city").toString());
						txt_info.setText(mData.get(position).get("bbs_intro").toString());
						txt_num.setText(mData.get(position).get("member_num").toString());
						
						
						
						String icon = mData.get(position).get("icon").toString();				 		
				 		imageLoader.DisplayImage(icon, img_icon);
				        
						childs.put("" + position, convertView);
						
						// Opens the member detail screen with this row's id and name.
						convertView.findViewById(R.id.btn_user).setOnClickListener(new View.OnClickListener() {
				            public void onClick(final View v) {
				            	Intent intent = new Intent(getActivity(), TeamUserDetailActivity.class);				            				              		            				                
				                intent.putExtra("user_id", user_id);
				                intent.putExtra("truename", truename);
				            	startActivity(intent);  
				            }
				        });
						
						convertView.findViewById(R.id.btn_user_team).setOnClickListener(new View.OnClickListener() {
				            public void onClick(final View v) {
				            	// Opens the team screen only when member_num is not the text "0";
				            	// for example "5" opens it and "0" does nothing.
				            	if (!member_num.equals("0")) {															
				            		Intent intent = new Intent(getActivity(), TeamParentListActivity.class); 
				    				intent.putExtra("nav_title", truename+"的团队");	
				    				intent.putExtra("user_id", user_id);	
				    				intent.putExtra("truename", truename);				    				   				 
				    				startActivity(intent);
							
								}
				            }
				        });
												
					} 
					else {
						convertView = view;
					}			
					return convertView;
			}
			//删除全部缓存的列表项
			private void removeAll() {
				childs.clear();
			}
		}
		public void refresh() {

		}
}
