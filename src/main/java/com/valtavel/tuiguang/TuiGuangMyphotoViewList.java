/*
 * Shows one album's photos in a grid, fetched page by page from the server and appended to mData,
 * which MyAdapter draws. When the user drags upward and releases near the end of the grid, the
 * next page is requested, and isRead stops a second request while one is in flight. The top-right
 * popup opens either the upload screen or delete mode (xiangce). Delete mode swaps the layout,
 * collects ticked ids in photoIds and posts them for deletion. Back, cancel or a successful delete
 * call init again to rebuild the normal grid from page 1, and a RESULT_OK from any screen started
 * here clears and reloads the list.
 */
package com.valtavel.tuiguang;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.layout.TopRightMenuAdapter;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuiGuangMyphotoViewList extends BaseActivity {
	GridView listview;
	MyAdapter adapter;
	private List<Map<String, Object>> mData;
	/**
	 * Request code for both the upload screen and the photo viewer; onActivityResult checks only
	 * resultCode, not this code.
	 */
	private static final int EDIT_RESULT  = 8888;
	private String navtitle,album_id;
	private ImageLoader imageLoader;
	//添加右侧按钮
	private TopRightMenuAdapter topRightMenuAdapter;
	StUser user;
	private boolean isDelete = false;
	//每页显示的数量
	private int searchSize = 30;
	//是否有下一页
	private boolean isPage = false;
	//当前页
	private int currentPage = 1;
	//最后一个ITEM是否可见
	private int scrollStatePosition;
	private static final int STATE_ERROR = -1;
	private static final int STATE_FINISH = 1;
	//鼠标是否松开
	private boolean isMotionUp = false;
	/**
	 * Y positions of the last press and release; for example, down at 800 and up at 300 gives 800
	 * > 300, an upward drag that moves the grid toward its end.
	 */
	private float currentUpY = 0,currentDownY = 0;
	/**
	 * True from the moment a page request is sent until its success or failure callback runs; both
	 * callbacks clear it first, so a parse error also clears it.
	 */
	private boolean isRead = false;
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        Intent intent = getIntent();   
        navtitle = intent.getStringExtra("navtitle");
        album_id = intent.getStringExtra("album_id");
        // isNet comes from BaseActivity; when it is false, init is skipped and no layout is set
        // here.
        if(isNet){
        	init();
        }
    }
    
    
    //初始化栏目列表
    private void init(){

        // init also leaves delete mode, so it sets the layout again and rebinds every view,
        // listener and adapter instead of relying on earlier ones.
        setContentView(R.layout.tuiguang_myphoto_view_main);
        TextView navTitle = (TextView)findViewById(R.id.navTitle);
        navTitle.setText(navtitle);    		
        
        user = MyApplication.getInstance().getUser_2();
        // Drops any ticks left from delete mode, so the normal grid shows no check marks.
        photoIds.clear();
		Button navBtnBack = (Button)findViewById(R.id.navBtnBack);
		navBtnBack.setOnClickListener(new OnClickListener()
        {
		   public void onClick(View v) {
			   // Back returns RESULT_OK to the caller.
			   setResult(RESULT_OK);
        	   finish();
            }
        });
		
		final Button navBtnMore = (Button)findViewById(R.id.navBtnMore);
		Button navBtnShare = (Button)findViewById(R.id.navBtnShare);
		navBtnShare.setVisibility(View.GONE);
		navBtnMore.setVisibility(View.VISIBLE);
		//右侧按钮数据
		topRightMenuAdapter = new TopRightMenuAdapter(TuiGuangMyphotoViewList.this,getTopRightMenuData());
		navBtnMore.setOnClickListener(new OnClickListener()
        {
		   public void onClick(View v) {
			   View contentView = LayoutInflater.from(TuiGuangMyphotoViewList.this).inflate(R.layout.top_right_menu, null);
			   ListView listViewMenu = (ListView)contentView.findViewById(R.id.listViewMenu);
			   listViewMenu.setAdapter(topRightMenuAdapter);
				
			   DisplayMetrics dm = new DisplayMetrics();
			   getWindowManager().getDefaultDisplay().getMetrics(dm);
			   // The popup is half the screen width; for example, a 1080-pixel display gives a
			   // 540-pixel menu.
			   int width = dm.widthPixels/2;

			   
			   final PopupWindow popupWindow = new PopupWindow(contentView,width,LayoutParams.WRAP_CONTENT);
			   //点击空白处时，隐藏掉pop窗口  
			   popupWindow.setFocusable(true);
			   // A background drawable has to be set before outside touches can dismiss a
			   // PopupWindow on older Android releases.
			   popupWindow.setBackgroundDrawable(new BitmapDrawable());//点击布局后背景窗口正常显示背景
			   popupWindow.setOutsideTouchable(true);
			   View parent = findViewById(R.id.navBtnMore);
			   popupWindow.showAsDropDown(parent);
				
				//监听主菜单  
				listViewMenu.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The types value is one of the two rows built in getTopRightMenuData:
						// "add" or "delete".
						String types = (String) ((Map<String, Object>)parent.getAdapter().getItem(position)).get("types");
						if(types == "delete"){
							
							xiangce();
							
						}else if(types == "add"){
							
							Intent intentResult = new Intent(TuiGuangMyphotoViewList.this,TuiGuangMyphotoAdd.class);
							intentResult.putExtra("album_id", album_id);
							// When the upload screen returns RESULT_OK, onActivityResult empties
							// the grid and reloads it from page 1.
							startActivityForResult(intentResult, EDIT_RESULT);
							
						}
						popupWindow.dismiss();
					}
				});
            }
        });
		
		
		mData = getData();  
		currentPage = 1;
		listview = (GridView)findViewById(R.id.gridview);
		adapter = new MyAdapter(this);  
		listview.setAdapter(adapter); 
		listview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The photo's title becomes the viewer's navtitle, and photo_id tells the viewer
				// which photo to open.
				String title = (String)((Map<String, Object>)parent.getAdapter().getItem(position)).get("title");
				String photo_id = (String)((Map<String, Object>)parent.getAdapter().getItem(position)).get("photo_id");
				  Intent intentPhotoView = new Intent(TuiGuangMyphotoViewList.this,TuiGuangMyphotoView.class);
				  intentPhotoView.putExtra("navtitle", title);
				  intentPhotoView.putExtra("photo_id", photo_id);
				  startActivityForResult(intentPhotoView, EDIT_RESULT);
			}
		});
		
		listview.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
					//滚动到最底部
					if (!isRead && view.getLastVisiblePosition() >= view.getCount() - 2 && isMotionUp && currentDownY > currentUpY) {
						// Advanced before the load; it is stepped back when the page comes back
						// empty or the load fails.
						currentPage ++;
						isRead = true;
						readData();
					}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {

			}
		});
		listview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				event.getX();
				float currentY = event.getY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:{
					isMotionUp = false;
					currentDownY = currentY;
					break;
				}
				case MotionEvent.ACTION_UP:{
					currentUpY = currentY;
					isMotionUp = true;
					break;
				}
			}
				// Returning false leaves the event to the GridView, so scrolling and item clicks
				// still work.
				return false;
			}
		});
		
		imageLoader = new ImageLoader(TuiGuangMyphotoViewList.this);  
		//读取数据
		readData();
		
    }
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
    	super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {  
    		// The list is emptied and the grid redrawn before reloading, because readData only
    		// appends rows.
    		mData.clear();
    		currentPage = 1;
    		adapter.notifyDataSetChanged();
    		//读取数据
    		readData();
        }  
    }    
    /**
     * Posts team, user and album ids, with the page size and currentPage in the query. On
     * "success" the data array is appended to mData. An empty page above page 1 moves currentPage
     * back by one: page 3 empty returns it to 2, so the next scroll asks for 3 again. A
     * non-success status or a network failure also moves the page back and shows the server's or
     * library's message.
     */
    private void readData(){
    	FinalHttp fh = new FinalHttp();
		String url = "https://api.photo-site.example/?m=career&a=my_photo&num="+searchSize+"&p="+currentPage;
		AjaxParams params = new AjaxParams();
		params.put("team_id", ""+user.getTeamId());
		params.put("user_id", ""+user.getUserId());
		params.put("album_id", ""+album_id);
		fh.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onStart() {
			}
			@Override
			public void onSuccess(Object t) {
				isRead = false;
				String content=t.toString();
				JSONObject jsonObject1;
				try {
					jsonObject1 = new JSONObject(content); 
					if(jsonObject1.getString("status").equals("success")){
						// The data field is read as a string and parsed again as a JSON array of
						// photo rows.
						JSONArray jArray = new JSONArray(jsonObject1.getString("data"));
						int n = jArray.length();
						isPage = (n>0) ? true:false;
						for (int i = 0; i < n; i++) {
							JSONObject jResult = jArray.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("photo_id", jResult.getString("photo_id"));
							map.put("title", jResult.getString("title"));
							map.put("img_url", jResult.getString("img_url"));
							mData.add(map);
						}
						// Page 1 is never stepped back, so currentPage stays at 1 or above.
						if(!isPage && currentPage > 1){
							currentPage = currentPage-1;
						}
						adapter.notifyDataSetChanged();
					}else{
						if(currentPage > 1){
							currentPage = currentPage-1;
						}
						Global.MakeText(TuiGuangMyphotoViewList.this,jsonObject1.getString("msg"));
					}
				} catch (JSONException e) {
					Global.MakeText(TuiGuangMyphotoViewList.this, "程序异常，请联系客服");
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				isRead = false;
				if(currentPage > 1){
					currentPage = currentPage-1;
				}
				Global.MakeText(TuiGuangMyphotoViewList.this,strMsg);
			}
		});
    }
    //判断是否存在
    Vector<String> photoIds = new Vector<String>();
    /**
     * Scans photoIds in a straight line; a null id never matches, so it returns false.
     */
    private boolean photoIdsHandler(String val){
    	boolean r = false;
    	for(String f : photoIds) {
    		if(val!=null && val.equals(f)){
    			r = true;
    			break;
    		}
    	}
    	return r;
    }
    //删除
    private void photoIdsDeleteHandler(String val){
    	// Removes only the first matching id. The break right after remove is needed, because
    	// going on with the for-each loop after changing the Vector would throw
    	// ConcurrentModificationException.
    	for(String f : photoIds) {
    		if(val!=null && val.equals(f)){
    			photoIds.remove(f);
    			break;
    		}
    	}
    }
    
    /**
     * Switches to the delete layout. It clears the ticks, gives back, cancel and submit their
     * handlers, and binds a new grid whose item clicks toggle ticks. It then reloads from page 1
     * into a fresh mData.
     */
    public void xiangce(){
    	setContentView(R.layout.tuiguang_myphoto_del);
    	isDelete = true;
    	photoIds.clear();
		TextView navTitle = (TextView)findViewById(R.id.navTitle);
		navTitle.setText("删除");
		Button navBtnBack = (Button)findViewById(R.id.navBtnBack);
		navBtnBack.setOnClickListener(new OnClickListener()
        {
		   public void onClick(View v) {
			   init();
            }
        });
		Button navBtnMore = (Button)findViewById(R.id.navBtnMore);
		navBtnMore.setVisibility(View.GONE);
		
		
		Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener()
        {
		   public void onClick(View v) {
			   init();
           }
       });
		
		Button btn_submit = (Button)findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new OnClickListener()
        {
		   public void onClick(View v) {
			   // With nothing ticked, only a prompt is shown and no request is sent.
			   if(photoIds.size() == 0){
				   Global.Message(TuiGuangMyphotoViewList.this, "请选择需要删除的图片");
			   }else{
					FinalHttp fh = new FinalHttp();
					String url = "https://api.photo-site.example/?m=career&a=del_photo";
					AjaxParams params = new AjaxParams();
					params.put("team_id", ""+user.getTeamId());
					params.put("user_id", ""+user.getUserId());
					params.put("tokey", ""+user.getTokey());
					// Vector.toString sends the ids as one bracketed, comma-separated string, for
					// example "[12, 15]".
					params.put("photo_id", ""+photoIds.toString());
					fh.post(url, params, new AjaxCallBack<Object>() {
						@Override
						public void onStart() {
						}
						@Override
						public void onSuccess(Object t) {
							String content=t.toString();
							JSONObject jsonObject1;
							try {
								jsonObject1 = new JSONObject(content); 
								if(jsonObject1.getString("status").equals("success")){
									// After a successful delete, init rebuilds the normal grid and
									// fetches page 1 again, so the removed photos disappear.
									init();
								}else{
									Global.MakeText(TuiGuangMyphotoViewList.this,jsonObject1.getString("msg"));
								}
							} catch (JSONException e) {
								Global.MakeText(TuiGuangMyphotoViewList.this, "程序异常，请联系客服");
								e.printStackTrace();
							}
						}
						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							Global.MakeText(TuiGuangMyphotoViewList.this,strMsg);
						}
					});
			   }
           }
       });
		
		
		mData = getData();  
		currentPage = 1;
		listview = (GridView)findViewById(R.id.gridview);
		adapter = new MyAdapter(this);  
		listview.setAdapter(adapter); 
		listview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The check mark's visibility holds the tick state: GONE means unticked, so it is
				// shown and the id added once. VISIBLE means ticked, so it is hidden and the id
				// removed.
				ImageView imageView = (ImageView) view.findViewById(R.id.check);
				int state = imageView.getVisibility();
				String photo_id = (String)((Map<String, Object>)parent.getAdapter().getItem(position)).get("photo_id");
				if(state == View.GONE){//不可见的转为可见
					imageView.setVisibility(View.VISIBLE);
					if(!photoIdsHandler(photo_id)){
						photoIds.add(photo_id);
					}	
				}else if(state == View.VISIBLE){//可见的转为不可见
					imageView.setVisibility(View.GONE);
					if(photoIdsHandler(photo_id)){
						photoIdsDeleteHandler(photo_id);
					}	
				}
			}
		});
		readData();
    }

	//读取右侧按钮的列表
	private List<Map<String, Object>> getTopRightMenuData(){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();  
		map.put("types", "add");
		map.put("title", "上传图片");
		map.put("img", R.drawable.menu_ico_map);  
		list.add(map);  
		map = new HashMap<String, Object>();
		map.put("types", "delete");
		map.put("title", "删除图片");
		map.put("img", R.drawable.menu_ico_map);  
		list.add(map);  
           
		return list;  
	}
	
    /**
     * Starts empty; rows arrive only through readData.
     */
    private List<Map<String, Object>> getData() {  
        return new ArrayList<Map<String, Object>>();  
    }
    
    /**
     * Cached child views of one grid cell, stored on the cell with setTag so recycled cells skip
     * findViewById.
     */
    public final class ViewHolder {
		public ImageView img,check;
		public TextView title;
	}
    public class MyAdapter extends BaseAdapter {   
    	private LayoutInflater mInflater;
        public MyAdapter(Context context) {  
        	mInflater= LayoutInflater.from(context);
        }  
        /**
         * Reads the activity's current mData on each call, so the new list that init or xiangce
         * assigns is seen by their new adapter.
         */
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
        	ViewHolder holder;
        	if (convertView == null) {
        		holder=new ViewHolder();
                convertView = mInflater.inflate(R.layout.gridview_list, null);
                holder.img = (ImageView)convertView.findViewById(R.id.img);
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.check = (ImageView)convertView.findViewById(R.id.check);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
        	
			// The check mark shows whether this photo's id is ticked, so a recycled cell does not
			// keep another photo's mark.
			holder.title.setText((String)mData.get(position).get("title"));  
			holder.check.setVisibility(photoIdsHandler((String)mData.get(position).get("photo_id")) ? View.VISIBLE : View.GONE);
			String img_url = (String)mData.get(position).get("img_url");
			// The image is loaded from the row's img_url into the cell, including recycled cells.
			imageLoader.DisplayImage(img_url, holder.img);
			return convertView;
        }  
    }
}
