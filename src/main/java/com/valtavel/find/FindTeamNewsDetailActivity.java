/*
 * Shows one team news item with its replies and lets the user post a reply; members whose member
 * type is above zero also get a menu that deletes the item. onCreate loads the current user, then
 * viewinit binds the views and calls readData, which fills the header views on success and only
 * then calls readReplayData to append the replies. submitReplay appends the single reply the
 * server returns to the same mData list the adapter reads. Each request sends team_id, user_id,
 * tokey and news_id taken from stUser and the intent.
 */
package com.valtavel.find;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.layout.MyGridView;
import com.valtavel.layout.TopRightMenuAdapter;
import com.valtavel.net.ProgressTaskHttpPost;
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

public class FindTeamNewsDetailActivity extends BaseActivity {
	
	Button btn_send;
	ImageView img_pic;
	EditText txt_replay_content;
	TextView txt_title,txt_type,txt_added_date,txt_content;
	/**
	 * Comes from the "news_id" intent extra and is sent as the news_id parameter of the detail,
	 * reply list, reply post and delete requests.
	 */
	private String news_id;
	MyGridView listview;
	ScrollView scrollView;
	/**
	 * Reply rows as maps with string values under the keys id, content, added_date and icon. The
	 * response callbacks only ever append to it, and the adapter reads it by position.
	 */
	private List<Map<String, Object>> mData;
	MyAdapter adapter;
    private ImageLoader imageLoader;
	private TopRightMenuAdapter topRightMenuAdapter;
	ListView listViewMenu;
	/**
	 * Set by the send button's click handler just before submitReplay runs, because submitReplay
	 * reads it when building the content parameter.
	 */
	String replay_content;
	/**
	 * Set in onCreate before viewinit, because viewinit and every request dereference it for the
	 * member type, team id, user id and tokey.
	 */
	private StUser stUser = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_team_news_detail);
        // Must stay ahead of viewinit, which reads the member type and starts the first request.
        stUser = MyApplication.getInstance().getUser_2();
        viewinit();
    }
	private void viewinit() {
		news_id = getIntent().getStringExtra("news_id");
		TextView navTitle = (TextView) findViewById(R.id.navTitle);
		navTitle.setText(getIntent().getStringExtra("title"));
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {finish();}
		});
		Button navBtnShare = (Button) findViewById(R.id.navBtnShare);
		// A member type above zero removes the share button and installs the delete menu.
		// Otherwise the share button is only INVISIBLE, so it still takes its layout space.
		if(stUser.getMemberType() > 0){
			navBtnShare.setVisibility(View.GONE);
			delMenu();
		}else{
			navBtnShare.setVisibility(View.INVISIBLE);
		}
        
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_type = (TextView) findViewById(R.id.txt_type);
		txt_added_date = (TextView) findViewById(R.id.txt_added_date);
		txt_content = (TextView) findViewById(R.id.txt_content);
		img_pic = (ImageView) findViewById(R.id.img_pic);
		
		// mData has to exist before the adapter is attached, since getCount reads its size. It
		// starts empty, so the list shows no rows until replies arrive.
		mData = getData();
		listview = (MyGridView)findViewById(R.id.listview);
        adapter = new MyAdapter(this);
        listview.setAdapter(adapter);
        
		txt_replay_content = (EditText) findViewById(R.id.txt_replay_content);
		btn_send = (Button) findViewById(R.id.btn_send);
		btn_send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The reply is sent only when the trimmed text passes Global.isEmpty. The field is
				// cleared as soon as the request starts, whatever its outcome.
				replay_content = txt_replay_content.getText().toString().trim();
				if(!Global.isEmpty(replay_content)){
					txt_replay_content.setText("");
					submitReplay();
				}
			}
		});
		
        // Used only for the header picture; the reply adapter keeps its own loader.
        imageLoader = new ImageLoader(this);
        // Runs last so that every view the detail callback fills has already been looked up.
        readData();
	}
	private List<Map<String, Object>> getData() {
		return new ArrayList<Map<String, Object>>();
	}
	/**
	 * Builds each reply row once and keeps it in childs keyed by its position as a string. Later
	 * calls return that stored view and never reuse convertView. Rows are only ever appended, so a
	 * stored position keeps showing the same reply.
	 */
	public class MyAdapter extends BaseAdapter {
	     HashMap<String, View> childs = new HashMap<String, View>();
	     private LayoutInflater mInflater;
	     private ImageLoader imageLoader;
	     public MyAdapter(Context context){
	    	 this.mInflater = LayoutInflater.from(context);
	    	 imageLoader = new ImageLoader(context);
	     }
	     public int getCount() {
	    	 return mData.size();
	     }
	     public Object getItem(int position) {
	    	 return mData.get(position);
	     }
	     public long getItemId(int id) {
	    	 return id;
	     }
	     public View getView(final int position, View convertView, ViewGroup parent) {
	         // Position 3, for example, is stored under the key "3".
	         View itemView = childs.get("" + position);
	         if (itemView == null) {
	        	 itemView = mInflater.inflate(R.layout.find_team_news_replay_item, null);
	        	 ImageView img_icon = (ImageView)itemView.findViewById(R.id.img_icon);
	        	 TextView txt_content = (TextView)itemView.findViewById(R.id.txt_content);
	        	 TextView txt_added_date = (TextView)itemView.findViewById(R.id.txt_added_date);
	        	 // The values under content, added_date and icon are strings in every map the
	        	 // callbacks add, so toString yields the text itself.
	        	 txt_content.setText(mData.get(position).get("content").toString());
	        	 txt_added_date.setText(mData.get(position).get("added_date").toString());
	        	 String icon = mData.get(position).get("icon").toString();
	        	 imageLoader.DisplayImage(icon, img_icon);
	        	 childs.put("" + position, itemView);
	         }
			 return itemView;
		}
	}
	/**
	 * The menu adapter is built once here, while a new popup and list view are inflated on every
	 * tap of the more button.
	 */
	private void delMenu(){
		topRightMenuAdapter = new TopRightMenuAdapter(this, getTopRightMenuData());
		Button navBtnMore = (Button) findViewById(R.id.navBtnMore);
		navBtnMore.setVisibility(View.VISIBLE);
		navBtnMore.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				View popView = LayoutInflater.from(FindTeamNewsDetailActivity.this).inflate(R.layout.top_right_menu, null);
		        listViewMenu = (ListView)popView.findViewById(R.id.listViewMenu);
		        listViewMenu.setAdapter(topRightMenuAdapter);
		        DisplayMetrics metrics = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		        // The popup is half the screen width; a display 1080 pixels wide gives 540.
		        final PopupWindow popupWindow = new PopupWindow(popView,metrics.widthPixels/2,ViewGroup.LayoutParams.WRAP_CONTENT);
		        popupWindow.setFocusable(true);
		        popupWindow.setBackgroundDrawable(new BitmapDrawable());//设置空的背景
		        // Together with the background set above, this lets a touch outside the popup
		        // close it.
		        popupWindow.setOutsideTouchable(true);
		        View v2 = FindTeamNewsDetailActivity.this.findViewById(R.id.navBtnMore);
		        popupWindow.showAsDropDown(v2);
		        listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						// The menu data from getTopRightMenuData holds a single entry, of type
						// "delete".
						String types = (String) ((Map<?, ?>)parent.getAdapter().getItem(position)).get("types");
						if(types.equals("phone")){
							
						}else if(types.equals("delete")){
							ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(FindTeamNewsDetailActivity.this,1);
					    	progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
							@Override
							public void onComplete(JSONObject data) {
								// A null or empty response shows the network error toast. A
								// "success" status closes the popup and finishes with RESULT_OK so
								// the caller can react. Any other status shows the server's msg,
								// and a JSONException is only logged.
								if (data!=null && data.length() > 0) {
									try {
										if (data.getString("status").equals("success")){
											popupWindow.dismiss();
											setResult(RESULT_OK);
											finish();
										}else{Global.Message(FindTeamNewsDetailActivity.this, data.getString("msg"));}
									} catch (JSONException e) {e.printStackTrace();}
								}else{Global.MakeText(FindTeamNewsDetailActivity.this,"网络异常，请联系管理员!");}
							}});
					    	List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("team_id",""+stUser.getTeamId()));
							params.add(new BasicNameValuePair("user_id",""+stUser.getUserId()));
							params.add(new BasicNameValuePair("tokey",stUser.getTokey()));
							params.add(new BasicNameValuePair("news_id", news_id));
					    	progressTaskHttpPost.setParams(params);
					    	progressTaskHttpPost.execute("https://api.zxb.example/?m=find&a=news_delete");
						}
					}
		        });
			}
    	});
	}
	private void readData(){
    	ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this,0);
    	progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
		@Override
		public void onComplete(JSONObject data) {
			if (data!=null && data.length() > 0) {
				try {
					if (data.getString("status").equals("success")){
						// The "data" field is read as a string and parsed again into an object.
						JSONObject jsObject = new JSONObject(data.getString("data"));
						// This local int hides the string field. The image click passes this
						// numeric id, together with the "pics" string read from the top level of
						// the response rather than from the data object.
						final int news_id = jsObject.getInt("id");
						txt_title.setText(jsObject.getString("title"));
						txt_type.setText(jsObject.getString("category_title"));
						txt_added_date.setText(jsObject.getString("added_date"));
						txt_content.setText(jsObject.getString("content"));
						final String pics = data.getString("pics");
						imageLoader.DisplayImage(jsObject.getString("pic"), img_pic);
						img_pic.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(FindTeamNewsDetailActivity.this, FindTeamNewsImageActivity.class);
								intent.putExtra("news_id", news_id);
								intent.putExtra("pics", pics);
								startActivity(intent);
							}});
						// Replies are requested only after the detail loads successfully, so a
						// failed detail request leaves the list empty.
						readReplayData();
					}else{Global.Message(FindTeamNewsDetailActivity.this, data.getString("msg"));}
				} catch (JSONException e) {e.printStackTrace();}
			}else{Global.MakeText(FindTeamNewsDetailActivity.this,"网络异常，请联系管理员!");}
		}});
    	List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id",""+stUser.getTeamId()));
		params.add(new BasicNameValuePair("user_id",""+stUser.getUserId()));
		params.add(new BasicNameValuePair("tokey",stUser.getTokey()));
		params.add(new BasicNameValuePair("news_id",news_id));
    	progressTaskHttpPost.setParams(params);
    	progressTaskHttpPost.execute("https://api.zxb.example/?m=find&a=news_detail");
	}
    /**
     * Builds the menu rows read by TopRightMenuAdapter, each with a types key used to dispatch
     * clicks, a title and a drawable id.
     */
    private List<Map<String, Object>> getTopRightMenuData(){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("types", "delete");
		map.put("title", "删除");
		map.put("img", R.drawable.menu_ico_delete);
		list.add(map);
		return list;
	}
    private void readReplayData(){
    	ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this,0);
    	progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
		@Override
		public void onComplete(JSONObject data) {
			if (data!=null && data.length() > 0) {
				try {
					if (data.getString("status").equals("success")){
						// As with the detail, "data" arrives as a string and is parsed here as an
						// array.
						JSONArray jsArray = new JSONArray(data.getString("data"));
						int n = jsArray.length();
						for(int i=0;i<n;i++){
		    				// Each item has its own try, so a malformed item is skipped and the
		    				// rest are still added. If the second of three items lacks icon, the
		    				// exception comes before mData.add, so two rows appear.
		    				try {
		    					JSONObject jsObject = jsArray.getJSONObject(i);
		    					Map<String, Object> map = new HashMap<String, Object>();
								map.put("id", jsObject.getString("id"));
								map.put("content", jsObject.getString("content"));
								map.put("added_date", jsObject.getString("added_date"));
								map.put("icon", jsObject.getString("icon"));
								mData.add(map);
							} catch (JSONException e) {e.printStackTrace();}
		    			}
						// n counts skipped items too, so the adapter is notified whenever the
						// array is non-empty, even if every item failed.
						if(n>0){adapter.notifyDataSetChanged();}
					}else{Global.Message(FindTeamNewsDetailActivity.this, data.getString("msg"));}
				} catch (JSONException e) {e.printStackTrace();}
			}else{Global.MakeText(FindTeamNewsDetailActivity.this,"网络异常，请联系管理员!");}
		}});
    	List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id",""+stUser.getTeamId()));
		params.add(new BasicNameValuePair("user_id",""+stUser.getUserId()));
		params.add(new BasicNameValuePair("tokey",stUser.getTokey()));
		params.add(new BasicNameValuePair("news_id",news_id));
    	progressTaskHttpPost.setParams(params);
    	progressTaskHttpPost.execute("https://api.zxb.example/?m=find&a=news_replay_list");
	}
	/**
	 * Sends replay_content with the usual identifying parameters. On success the returned reply is
	 * appended as a new last row.
	 */
	private void submitReplay(){
		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this,0);
	    	progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject data) {
				if (data!=null && data.length() > 0) {
					try {
						if (data.getString("status").equals("success")){
							JSONObject jsObject = new JSONObject(data.getString("data"));
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", jsObject.getString("id"));
							map.put("content", jsObject.getString("content"));
							map.put("added_date", jsObject.getString("added_date"));
							map.put("icon", jsObject.getString("icon"));
							mData.add(map);
							adapter.notifyDataSetChanged();
							// peekDecorView returns null while the window has no decor view, in
							// which case hiding the keyboard is skipped.
							View view = getWindow().peekDecorView();
		                    if (view != null) {
						    	InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						    	inputmanger.hideSoftInputFromWindow(view.getWindowToken(),0);
		                    }	
		                    // Scrolls to the bottom, where the new reply was added as the last
		                    // row.
		                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}else{Global.Message(FindTeamNewsDetailActivity.this, data.getString("msg"));}
					} catch (JSONException e) {e.printStackTrace();}
				}else{Global.MakeText(FindTeamNewsDetailActivity.this,"网络异常，请联系管理员!");}
			}});
	    	List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("team_id",""+stUser.getTeamId()));
			params.add(new BasicNameValuePair("user_id",""+stUser.getUserId()));
			params.add(new BasicNameValuePair("tokey",stUser.getTokey()));
			params.add(new BasicNameValuePair("news_id",news_id));
			params.add(new BasicNameValuePair("content", replay_content));
	    	progressTaskHttpPost.setParams(params);
	    	progressTaskHttpPost.execute("https://api.zxb.example/?m=find&a=news_replay_update");
	}
}
