/*
 * Lists card templates in a grid, one page at a time, and lets the user pick one. readData posts
 * the user's credentials with the page number. It appends each returned template to mData as a map
 * of id, title, status and pic, and records the template whose status is "1" as currentId.
 * MyAdapter builds one view per template id and caches it, so the tick marks can be toggled
 * directly on cached views. Tapping an item calls checkSelected, which moves the tick, updates
 * currentId and calls submit to send the chosen id. onRefresh reloads from page 1, and onLoadMore
 * requests the next page.
 */
package com.valtavel.wmp;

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

public class WmpTemplateActivity extends BaseActivity implements DragListView.OnRefreshLoadingMoreListener {
	GridView gridview;
	MyAdapter adapter;
	/**
	 * Rows shared by readData, which appends them, and MyAdapter, which reads them; each map holds
	 * string values under id, title, status and pic.
	 */
	private List<Map<String, Object>> mData;

	private StUser stUser = null;

	/**
	 * Set by onRefresh and onLoadMore before readData and cleared when its reply arrives;
	 * isRefresh also decides whether readData empties the list first.
	 */
	private boolean isRefresh=false,isLoadMore=false; 
	/**
	 * Page sent with each request; onLoadMore raises it before asking, and an empty reply lowers
	 * it back, so 3 with no items returns to 2.
	 */
	private int currenPage = 1;
	/**
	 * Id of the selected template; 0 means none is chosen, and submit refuses to send in that
	 * case.
	 */
	private int currentId = 0;
	private String preId = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.me_mysite_template);
		((TextView) this.findViewById(R.id.navTitle)).setText("微名片模版");
		MyApplication application = MyApplication.getInstance();
		stUser = application.getUser_2();
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		((Button)findViewById(R.id.navBtnShare)).setVisibility(View.INVISIBLE);


		// getData returns a new empty list, so the grid stays empty until the first reply.
		mData = getData();
		gridview = (GridView) findViewById(R.id.gridview);
		adapter = new MyAdapter(this);
		gridview.setAdapter(adapter);
		
        gridview.setOnItemClickListener(listviewOnItemClickHandler);   
        
		this.readData();
	}

	private void readData(){
		// On refresh the old rows and cached item views are dropped before the request, so page 1
		// replaces the list instead of adding to it.
		if(isRefresh && mData.size() > 0){
			mData.clear();
			adapter.removeAll();
			adapter.notifyDataSetChanged();
		}
		ProgressTaskHttpPost gProgressTaskHttpPost = new ProgressTaskHttpPost(this, 0);
		gProgressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener(){
			@Override
			public void onComplete(JSONObject jObjt) {
				
				// The flags are cleared before the reply is checked, so a failed or empty reply
				// still ends the refresh or load.
				if(isRefresh){
					isRefresh = false;
				}
				if(isLoadMore){
					isLoadMore = false;
				}
				if(jObjt != null && jObjt.length()>0){
					try {
						if(jObjt.getString("status").equals("success"))
						{
							
							JSONArray items = new JSONArray(jObjt.getString("data"));
							int len = items.length();
							for (int i = 0; i<len;i++) {
						    	// A template missing id, name, status or path throws before
						    	// mData.add and is skipped; the others on the page are still
						    	// added.
						    	try {
						        	JSONObject jsonObject = items.getJSONObject(i);
						        	
						        	Map<String, Object> map = new HashMap<String, Object>();
						        	map.put("id", jsonObject.getString("id"));
						        	map.put("title", jsonObject.getString("name"));
						        	map.put("status", jsonObject.getString("status"));
						        	map.put("pic", jsonObject.getString("path"));
						        	mData.add(map);
						        	
						        	// Status "1" marks the template in use; if several have it,
						        	// the last one read wins.
						        	if(jsonObject.getString("status").toString().equals("1")){
						        	    currentId = Integer.parseInt(jsonObject.getString("id").toString());
						        	}
						        	
						        } catch (JSONException e) {
						        	e.printStackTrace();
						        }
							}
							
							// Only a non-empty page redraws; an empty page undoes the increment
							// from onLoadMore, with page 1 as the floor.
							if(len > 0){
								adapter.notifyDataSetChanged();
							}else{
								if(currenPage > 1){
									currenPage = currenPage - 1;
								}
							}
						}else{
							Global.Message(WmpTemplateActivity.this, jObjt.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else
				{
					Global.MakeText(WmpTemplateActivity.this, "网络异常，请联系管理员!");
				}
			}

		});

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("team_id",stUser.getTeamId()+""));
		params.add(new BasicNameValuePair("user_id",stUser.getUserId()+""));
	    params.add(new BasicNameValuePair("tokey",stUser.getTokey()));

		gProgressTaskHttpPost.setParams(params);

		gProgressTaskHttpPost.execute("https://api.cardhost.example/?m=mp&a=template&p=" + currenPage);
	}


	private List<Map<String, Object>> getData() {
		return new ArrayList<Map<String, Object>>();
	}



    private  void submit(){
    	// Nothing is sent until a template has been chosen.
    	if (currentId == 0) {
			Global.MakeText(WmpTemplateActivity.this, "请选择模版");
			return;
		}
    	ProgressTaskHttpPost gProgressTaskHttpPost = new ProgressTaskHttpPost(this, 2);
		gProgressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener(){
			@Override
			public void onComplete(JSONObject jObjt) {
				if(jObjt != null && jObjt.length()>0){
					try {
						if(jObjt.getString("status").equals("success"))
						{
							Global.MakeText(WmpTemplateActivity.this, "模版选择成功");
						}else{
							Global.Message(WmpTemplateActivity.this, jObjt.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else
				{
					Global.MakeText(WmpTemplateActivity.this, "网络异常，请联系管理员!");
				}
			}

		});

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("team_id",stUser.getTeamId()+""));
		params.add(new BasicNameValuePair("user_id",stUser.getUserId()+""));
	    params.add(new BasicNameValuePair("tokey",stUser.getTokey()));
		// Beyond the same credentials readData sends, the only extra field is the chosen template
		// id.
		params.add(new BasicNameValuePair("template_id",currentId+""));
		gProgressTaskHttpPost.setParams(params);

		gProgressTaskHttpPost.execute("https://api.cardhost.example/?m=mp&a=opt_template");
    }

	public class MyAdapter extends BaseAdapter {
		/**
		 * Cache of inflated item views keyed by template id; each template's view and its tick are
		 * built once and are later changed only through checkSelected.
		 */
		HashMap<String, View> childs = new HashMap<String, View>();
		private LayoutInflater mInflater;
		private DisplayMetrics dm;
		private RelativeLayout.LayoutParams params;
		private ImageLoader imageLoader;	
		
		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			this.imageLoader = new ImageLoader(context);	
			
			this.dm = Global.getDisplayMetrics(WmpTemplateActivity.this);
			// Item size comes from screen width: on a 1080-pixel-wide screen each item is 480 wide
			// and 540 high, and the 240 by 300 passed to the constructor are overwritten.
			this.params = new RelativeLayout.LayoutParams(240, 300);
			this.params.width = dm.widthPixels/2-60;
			this.params.height = dm.widthPixels/2;
			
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
            
			// Views are looked up by template id rather than reused from convertView, so a cached
			// view keeps its image and tick when the grid scrolls.
			String id = mData.get(position).get("id").toString();
			View v = childs.get(id);

			if(v == null){
				v = mInflater.inflate(R.layout.template_gridview_item, null);

				RelativeLayout item_mode = (RelativeLayout)v.findViewById(R.id.item_mode);
				ImageView img_pic2 = (ImageView)v.findViewById(R.id.img_pic2);
				ImageView img_checked = (ImageView)v.findViewById(R.id.img_checked);
				TextView txt_title = (TextView)v.findViewById(R.id.txt_title);
				txt_title.setText(mData.get(position).get("title").toString());

				item_mode.setLayoutParams(this.params);
				
				String pic = mData.get(position).get("pic").toString();
				imageLoader.DisplayImage(pic, img_pic2);

				int templateId = Integer.parseInt(id);
				// The tick is set only when the view is first built; later changes go through
				// checkSelected.
				if(currentId == templateId){
					img_checked.setVisibility(View.VISIBLE);
				}

				childs.put(id, v);
			}

			return v;
		}
		
		
		private void checkSelected(int selectedId){
			// Selecting the already current template does nothing and sends no request.
			if(currentId != selectedId){

				// The new tick is shown and the old one hidden on the cached views, then currentId
				// is updated and submit sends the choice; the tick moves before the server replies
				// and is not moved back if the reply fails.
				View selected = childs.get(""+selectedId);
				if(selected != null){
					ImageView img = (ImageView)selected.findViewById(R.id.img_checked);
					img.setVisibility(View.VISIBLE);
				}
				if(currentId > 0){
					View old = childs.get(""+currentId);
					if(old != null){
						ImageView img = (ImageView)old.findViewById(R.id.img_checked);
						img.setVisibility(View.GONE);
					}
				}

				this.notifyDataSetChanged();
				currentId = selectedId;
				
				submit();

			}
			
		}

		private void removeAll(){
			// Empties the view cache so that getView inflates fresh views for the reloaded rows.
			childs.clear();
		}

	}
    
	AdapterView.OnItemClickListener listviewOnItemClickHandler = new AdapterView.OnItemClickListener() {   
		@Override 
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Map<?, ?> item = (Map<?, ?>) parent.getAdapter().getItem(position);
			// Ids are stored as strings, so this one is parsed to an int before it is compared
			// with currentId.
			String selid = (String)item.get("id");
			adapter.checkSelected(Integer.parseInt(selid));
		}

	}; 

	@Override
	public void onRefresh() {
	    isRefresh = true;
	    // A refresh always restarts from page 1.
	    currenPage = 1;
	    this.readData();
	}

	@Override
	public void onLoadMore() {
		isLoadMore = true;
		currenPage = currenPage + 1;
	    this.readData();
	}

}
