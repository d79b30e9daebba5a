/*
 * Shows a grid of templates that the server sends one page at a time, marks the template the
 * server reports as active, and posts a new choice as soon as a different cell is tapped. onCreate
 * builds the empty row list and the adapter, then calls readData. onRefresh and onLoadMore first
 * set a flag and the page number, then call readData again. The rows in mData and the chosen id in
 * currentId are shared by the download callback, the adapter and submit. The adapter keeps one
 * inflated view per template id, so the check mark is switched directly on those cached views
 * instead of being rebound.
 */
package com.valtavel.tuiguang;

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

/** 模版选择 */
public class TuiGuangZsTemplateActivity extends BaseActivity implements
		DragListView.OnRefreshLoadingMoreListener {
	private StUser stUser = null;
	private List<Map<String, Object>> mData;
	MyAdapter adapter;
	GridView gridview;
	
	private boolean isRefresh = false;				//是否刷新
	private boolean isLoadMore = false;				//是否加载更多
	private int currenPage = 1;						//当前页面
	/**
	 * 0 means nothing is chosen, and submit refuses to post while it stays 0. The download sets it
	 * from each row whose status is "1", so the last such row wins.
	 */
	private int currentId = 0;						//选择模板ID
	
	private String preId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_mysite_template);

		TextView navTitle = (TextView)findViewById(R.id.navTitle);
		navTitle.setText("模版");
		
		stUser = MyApplication.getInstance().getUser_2();
		//返回键
		findViewById(R.id.navBtnBack).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
		});

		Button navBtnShare = (Button)findViewById(R.id.navBtnShare);
		navBtnShare.setVisibility(View.INVISIBLE);
		
		// mData must exist before the adapter is created, because getCount and getItem read it
		// directly.
		mData = getData();
		gridview = (GridView)findViewById(R.id.gridview);
		adapter = new MyAdapter(this);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(listviewOnItemClickHandler);
		readData();
	}
	
    /**
    * 点击事件
    */
	AdapterView.OnItemClickListener listviewOnItemClickHandler  = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick (AdapterView<?> ads, View v, int position, long id){
			//点击ListItem项
			Map<?,?> maps=(Map<?,?>) ads.getAdapter().getItem(position);
			// Row ids are stored as strings, so the id is parsed here; a non-numeric id would
			// throw NumberFormatException.
			String _id = (String) maps.get("id");
			adapter.checkSelected(Integer.parseInt(_id));
		}
		
	};
	
	private void readData(){
		// On refresh the old rows and the cached views are both dropped before the request, so
		// page 1 replaces the grid instead of being appended to it.
		if(isRefresh){		// 刷新
			if(mData.size()>0) {
				mData.clear();
				adapter.removeAll();
				adapter.notifyDataSetChanged();
			}
		}

		ProgressTaskHttpPost task = new ProgressTaskHttpPost(this, 0);
		task.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject result) {
				if(isRefresh){
					isRefresh = false;
				}
				if(isLoadMore){
					isLoadMore = false;
				}
				if(result!=null && result.length()>0){
					try {
						if(result.getString("status").equals("success")){		//成功
				    		JSONArray arr = new JSONArray(result.getString("data"));
				    		
				    		int len = arr.length();
				    		// A row that fails to parse is skipped by the inner catch, so one bad
				    		// entry does not lose the rest of the page.
				    		for(int i=0; i<len; i++)  {
				    			try {
				    				JSONObject js = arr.getJSONObject(i);
				    				
				    				Map<String, Object> map = new HashMap<String, Object>();
				    				map.put("id", js.getString("id"));
				    				map.put("title", js.getString("name"));
				    				map.put("status", js.getString("status"));
				    				map.put("pic", js.getString("path"));
				    				mData.add(map);
				    				
				    				// currentId is set while the rows are added, so views inflated
				    				// later in getView already show the check mark for it.
				    				if(js.getString("status").toString().equals("1")){
				    					currentId = Integer.parseInt(js.getString("id").toString());
				    				}
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
			    			}
				    		
				    		if(len>0){
								adapter.notifyDataSetChanged();
							}else{				//防止往下刷到没数据时，下标混乱了
								// An empty page after a load-more steps the page back. For
								// example, if page 3 returns nothing, currenPage goes back to 2,
								// and the next load-more asks for page 3 again.
								if(currenPage>1){
									currenPage--;
								}
							}
						}else{	//显示 失败原因msm
							Global.Message(TuiGuangZsTemplateActivity.this, result.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Global.MakeText(TuiGuangZsTemplateActivity.this, "网络异常，请联系管理员!");
				}
			}
		} ); 
		
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		
		task.setParams(params);
		// The page number travels in the query string, and the user fields go in the POST body.
		task.execute(new String[] {"https://api.app.example/?m=team&a=zs_template&p=" + currenPage}); 
	}
	
	
	private List<Map<String, Object>> getData() { 
		return new ArrayList<Map<String, Object>>();
	}
	
	private void submit(){
		if(currentId==0){
			Global.MakeText(TuiGuangZsTemplateActivity.this, "请选择模版");
		}else{
			ProgressTaskHttpPost task = new ProgressTaskHttpPost(this, 2);
			task.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
				@Override
				public void onComplete(JSONObject result) {
					if(result!=null && result.length()>0){
						try {
							if(result.getString("status").equals("success")){		//成功
								Global.MakeText(TuiGuangZsTemplateActivity.this, "模版选择成功");
							}else{	//显示 失败原因msm
								Global.Message(TuiGuangZsTemplateActivity.this, result.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						Global.MakeText(TuiGuangZsTemplateActivity.this, "网络异常，请联系管理员!");
					}
				}
			} ); 
			
			List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
			params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
			params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
			params.add(new BasicNameValuePair("template_id", currentId + ""));
			task.setParams(params);
			task.execute(new String[] {"https://api.app.example/?m=team&a=zs_template_selected"}); 
		}
	}
	
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		HashMap<String,View> childs = new HashMap<String,View>();
		private ImageLoader imageLoader;
		
		
        public MyAdapter(Context context) {  
            this.mInflater = LayoutInflater.from(context);  
            imageLoader = new ImageLoader(context);
			DisplayMetrics dm = Global.getDisplayMetrics(TuiGuangZsTemplateActivity.this);
			// The 240 by 300 values are replaced at once. Each cell is half the screen width less
			// 60 wide and half the screen width tall, so a 1080 px wide screen gives 480 by 540.
			params = new RelativeLayout.LayoutParams(240, 300);
			params.width = dm.widthPixels/2-60;
			params.height = dm.widthPixels/2 ;
        } 
        
        private int widthPixels ;
		private int heightPixels;
		private android.widget.RelativeLayout.LayoutParams params;
  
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
        	String id = mData.get(position).get("id").toString();
            // convertView is ignored and views are cached by template id, so each template keeps
            // its own view. Its check mark state lives only on that view.
            View views = childs.get(id);
            if( views  == null){
	            views = mInflater.inflate(R.layout.template_gridview_item, null);
	            final RelativeLayout item_mode = (RelativeLayout)views.findViewById(R.id.item_mode);
	            final ImageView img_pic2 = (ImageView)views.findViewById(R.id.img_pic2);
	            final ImageView img_checked = (ImageView)views.findViewById(R.id.img_checked);
	            final TextView txt_title = (TextView)views.findViewById(R.id.txt_title);
	            
	            txt_title.setText(mData.get(position).get("title").toString());
	            String pic = mData.get(position).get("pic").toString();
	            item_mode.setLayoutParams(params);
				imageLoader.DisplayImage(pic, img_pic2);
                
	            //判断是否当前
	            int _id = Integer.parseInt(id);
				// The mark is set here only when the view is first inflated; later changes are
				// made by checkSelected.
				if(currentId == _id){
					img_checked.setVisibility(View.VISIBLE);
        		}
	            childs.put(id, views);
            }
            return views;  
        }  
        
        /**
         * Tapping the template that is already chosen does nothing. Otherwise the mark is shown on
         * the tapped view and hidden on the previous one, and then the choice is sent to the
         * server.
         */
        private void checkSelected(int _id){
        	if(currentId != _id){
	        	View view = childs.get(_id + "");
				if(view != null){
					ImageView img_pic1 = (ImageView)view.findViewById(R.id.img_checked);
					img_pic1.setVisibility(View.VISIBLE);
				}
				
				if(currentId > 0){
					view = childs.get(currentId + "");
					if(view != null){
						ImageView img_pic2 = (ImageView)view.findViewById(R.id.img_checked);
						img_pic2.setVisibility(View.GONE);
					}
				}
				
				//通知适配器更新
				adapter.notifyDataSetChanged();
				// This must run before submit, which posts currentId as template_id.
				currentId = _id;
				
				submit();
        	}
        }
        
        /**
         * 删除
         */
        private void removeAll() {  
            // Only the cached views are cleared; readData clears mData itself.
            childs.clear();  
        }  
	}



	@Override
	public void onRefresh() {
		// Resetting to page 1 together with isRefresh makes readData clear the grid before it
		// fetches.
		isRefresh = true;
		currenPage = 1;
		readData();
	}

	@Override
	public void onLoadMore() {
		isLoadMore = true;
    	// The page is advanced before the request; readData steps it back if that page comes back
    	// empty.
    	currenPage++;
		readData();
	}
}
