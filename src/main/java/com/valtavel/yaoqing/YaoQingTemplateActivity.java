/*
 * Lists invitation templates from the server in a grid and saves whichever one the user taps.
 * readData fetches one page into mData, and onReadComplete appends rows and records as currentId
 * the template whose status is "1". MyAdapter builds one view per template id and keeps it in
 * childs, so checkmarks are shown or hidden directly on those cached views. Tapping a different
 * template moves the checkmark, updates currentId and calls submit right away. onRefresh and
 * onLoadMore set the flags and page number that readData and onReadComplete read and reset.
 */
package com.valtavel.yaoqing;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.layout.DragListView;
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

/**
 * 邀请函模版选择
 */
public class YaoQingTemplateActivity extends BaseActivity implements DragListView.OnRefreshLoadingMoreListener{
    
        private StUser stUser = null;
    	private boolean isRefresh = false;
    	private boolean isLoadMore = false;
    	/**
    	 * Page number sent with each request; refresh resets it to 1, load-more increments it, and
    	 * an empty page steps it back.
    	 */
    	private int currenPage = 1;
        private String invite_id;

        GridView gridview;
        MyAdapter adapter;
        private List<Map<String, Object>> mData;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        setContentView(R.layout.me_mysite_template); 
	        invite_id = getIntent().getStringExtra("invite_id");
			TextView navTitle = (TextView) findViewById(R.id.navTitle);
			navTitle.setText("邀请函模版");

	        stUser = MyApplication.getInstance().getUser_2();
			findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YaoQingTemplateActivity.this.finish();
				}
			});
			Button navBtnShare = (Button)this.findViewById(R.id.navBtnShare);
			navBtnShare.setVisibility(View.INVISIBLE);
			
			mData = getData();
			gridview = (GridView) this.findViewById(R.id.gridview);
			adapter = new MyAdapter(this);
			gridview.setAdapter(adapter);
			gridview.setOnItemClickListener(listviewOnItemClickHandler);
			
			readData();
		}
		private void readData(){
			
			//刷新清空
			if(isRefresh){
				// A refresh empties both the rows and the adapter's view cache before the request,
				// so page 1 replaces the list instead of being appended.
				if(mData.size() > 0){
					mData.clear();
					adapter.removeAll();
					adapter.notifyDataSetChanged();
				}
			}
			ProgressTaskHttpPost p = new ProgressTaskHttpPost(this,0);
			p.setOnCompleteListener(onReadComplete);
			List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>(); 
			params.add(new BasicNameValuePair("team_id", stUser.getTeamId()+""));
			params.add(new BasicNameValuePair("user_id", stUser.getUserId()+""));
			params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
			params.add(new BasicNameValuePair("invite_id", invite_id));
			p.setParams(params);
			// The page number goes into the request address itself, while the other values are
			// sent as post parameters.
			p.execute(new String[]{"https://api.invite.example/?m=invite&a=template&p="+currenPage});
		}
		private ProgressTaskHttpPost.OnCompleteListener onReadComplete = new ProgressTaskHttpPost.OnCompleteListener() {
			
			@Override
			public void onComplete(JSONObject jsonObj) {
				// Both flags are cleared on every completion, success or failure, so the next
				// refresh or load-more behaves normally.
				if(isRefresh){
					isRefresh = false;
				}
				if(isLoadMore){
					isLoadMore = false;
				}
			
				if(jsonObj != null && jsonObj.length()>0){
					try {
						String status = jsonObj.getString("status");
						if(status.equals("success")){
	
							JSONArray items = new JSONArray(jsonObj.getString("data"));
							JSONObject getstrobj;
							int n = items.length();
							for (int i = 0; i < n; i++) {
								try {		
									getstrobj = items.getJSONObject(i);
	
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("id", getstrobj.getString("id"));
									map.put("title", getstrobj.getString("name"));
									map.put("status", getstrobj.getString("status"));
									map.put("pic", getstrobj.getString("path"));
									mData.add(map);
									
									// A status of "1" marks the template already chosen for this
									// invitation; if several rows have it, the last one read wins.
									if(getstrobj.getString("status").toString().equals("1")){
										currentId = Integer.parseInt(getstrobj.getString("id").toString());
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							if(n>0){
								adapter.notifyDataSetChanged();
							}else{
								// An empty page undoes the increment from onLoadMore; for example,
								// if page 3 comes back empty, currenPage returns to 2 and the next
								// load-more asks for page 3 again.
								if(currenPage>1){
								    currenPage = currenPage-1;
								}
							}
						}else{
							Global.Message(YaoQingTemplateActivity.this, jsonObj.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Global.MakeText(YaoQingTemplateActivity.this, "网络异常，请联系管理员!");
				}
			}
		};
	    
		/**
		 * 0 means no template is selected; any other value is the id of the checked template.
		 */
		private int currentId = 0;
		private String preId = null;
	    AdapterView.OnItemClickListener listviewOnItemClickHandler = new AdapterView.OnItemClickListener(){        
	             @SuppressWarnings("unchecked")
				 public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        		 // The id is read from the tapped row's map and handed to checkSelected as an int.
        		 String Id = ((Map<String, String>)adapterView.getAdapter().getItem(position)).get("id");
        		 adapter.checkSelected(Integer.parseInt(Id)); //选择item
	        }
        };
        /***
	     * 提交模板设置
	     */
	    private void submit() {
			// With no selection, only a prompt is shown and nothing is posted.
			if (currentId == 0) {
				Global.MakeText(this, "请选择模版");
			} else {
				ProgressTaskHttpPost p = new ProgressTaskHttpPost(this, 2);
				p.setOnCompleteListener(onSubmitComplete);
				List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("team_id", stUser.getTeamId()+""));
				params.add(new BasicNameValuePair("user_id", stUser.getUserId()+""));
				params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
				params.add(new BasicNameValuePair("invite_id", invite_id));
				params.add(new BasicNameValuePair("template_id", currentId+""));
				p.setParams(params);
				p.execute(new String[] { "https://api.invite.example/?m=invite&a=opt_template" });
			}
		}	    
		private ProgressTaskHttpPost.OnCompleteListener onSubmitComplete = new ProgressTaskHttpPost.OnCompleteListener() {
			
			@Override
			public void onComplete(JSONObject jsonObj) {
		
				if(jsonObj != null && jsonObj.length()>0){
					try {
						String status = jsonObj.getString("status");
						if(status.equals("success")){  
							Global.MakeText(YaoQingTemplateActivity.this, "模版选择成功");
						}else{
							Global.Message(YaoQingTemplateActivity.this, jsonObj.getString("msg"));
						}																
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Global.MakeText(YaoQingTemplateActivity.this, "网络异常，请联系管理员!");
				}
			}
		};
		
		/**
		 * Returns a new empty list that later pages are appended to.
		 */
		private List<Map<String, Object>> getData() {
	        return new ArrayList<Map<String, Object>>();
	    }
	    
	    public class MyAdapter extends BaseAdapter {
	        private LayoutInflater mInflater;
	        private ImageLoader imageLoader;
	        /**
	         * Cached item views keyed by template id, so one id maps to one view until removeAll.
	         */
	        HashMap<String, View> childs = new HashMap<String, View>();
	       
	        private DisplayMetrics dm;
	        private RelativeLayout.LayoutParams params ;

	        public MyAdapter(Context context) {
	            mInflater = LayoutInflater.from(context);
	            this.imageLoader = new ImageLoader(context);
	            dm = Global.getDisplayMetrics(YaoQingTemplateActivity.this);
	            // The initial 240 by 300 size is overwritten; on a 1080 px wide screen each item
	            // becomes 1080 / 2 - 60 = 480 px wide and 1080 / 2 = 540 px tall.
	            params = new RelativeLayout.LayoutParams(240, 300);
	            params.width = dm.widthPixels / 2-60;
	            params.height = dm.widthPixels / 2;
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

			public View getView(final int position, View convertView, ViewGroup parent) {

	        	String Id = mData.get(position).get("id").toString();
	        	
	        	// The view comes from the cache by id rather than from convertView, so each
	        	// template is inflated only once and keeps its checkmark state.
	        	convertView = childs.get(Id);
	            if(convertView == null){ 
	            	convertView = mInflater.inflate(R.layout.template_gridview_item, null);
	            	RelativeLayout item_mode = (RelativeLayout)convertView.findViewById(R.id.item_mode);
	            	ImageView img_pic = (ImageView)convertView.findViewById(R.id.img_pic2);
	            	ImageView img_checked = (ImageView)convertView.findViewById(R.id.img_checked);
	            	TextView txt_title = (TextView)convertView.findViewById(R.id.txt_title);
	            	txt_title.setText(mData.get(position).get("title").toString());
	            	
	            	item_mode.setLayoutParams(params);
	            	String pic = mData.get(position).get("pic").toString();
	        	    this.imageLoader.DisplayImage(pic, img_pic);
	        	    int curid = Integer.parseInt(Id);
	        	    // The checkmark is set only when the view is first built; after that,
	        	    // checkSelected changes it.
	        	    if(currentId == curid){
	        	       img_checked.setVisibility(View.VISIBLE);	
	        	    }
	        	    childs.put(Id, convertView);
	            }
	            return convertView;
	        }
	        private void checkSelected(int cid){	
	        	// Tapping the template that is already selected does nothing and sends nothing.
	        	if(currentId != cid){
		        	View checkView = childs.get(""+cid);
		        	if(checkView != null){
		        	   ImageView img_checked = (ImageView)checkView.findViewById(R.id.img_checked);
		        	   img_checked.setVisibility(View.VISIBLE);	
		        	}
		        	// When currentId is 0 there is no previous selection to uncheck.
		        	if(currentId > 0){
		        		checkView = childs.get(""+currentId);
		        		if(checkView != null){
				        	ImageView img_checked2 = (ImageView)checkView.findViewById(R.id.img_checked);
							img_checked2.setVisibility(View.GONE);
		        		}
		        	}
		        	notifyDataSetChanged();
		        	// currentId must be updated before submit, because submit sends currentId as
		        	// template_id.
		        	currentId = cid;//当前选择的
		        	submit();
	        	}
			}
	        private void removeAll(){
	        	// Only the view cache is cleared; the caller clears mData itself.
	        	childs.clear();
	        }
	    }

	    @Override
	   	public void onRefresh() {
	   		// A refresh starts again from page 1 and, through isRefresh, clears the list first.
	   		isRefresh = true;
	   		currenPage = 1;
	   		readData();
	   	}

	   	@Override
	   	public void onLoadMore() {
	   		// currenPage is advanced before the request; onReadComplete rolls it back if the page
	   		// comes back empty.
	   		isLoadMore = true;
	   		currenPage++;
	   		readData();
	   	}
	   
		
}
