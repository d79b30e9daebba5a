/*
 * Shows one photo chosen by the "photo_id" extra, titled with the "navtitle" extra. init builds
 * the view and popup menu and then calls readData, which runs a GET with team, photo and user ids;
 * ProgressTask stores the whole reply in myrow and loads the record's "img_url" into imgPic
 * through ImageLoader. The More button opens a popup list whose items act only once myrow holds a
 * non-empty reply. A "save" item writes the ImageView's drawing cache through FileCache.setFiles2
 * under a time-based name; a "delete" item posts photo_id through FormPost, which finishes with
 * RESULT_OK on success. getTopRightMenuData lists one entry, "save".
 */
package com.valtavel.tuiguang;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.FileCache;
import com.valtavel.image.ImageLoader;
import com.valtavel.layout.TopRightMenuAdapter;
import com.valtavel.net.MyHttp;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TuiGuangMyphotoView extends BaseActivity  {
	/**
	 * Its drawing cache is enabled in init, and "save" stores that cached bitmap of what is
	 * currently displayed.
	 */
	ImageView imgPic;
	FileCache fileCache;
	StUser user;
	private ImageLoader imageLoader; 
	private String photo_id;
	private String navtitle;
	/**
	 * Written on the background thread by ProgressTask with the full reply, whatever its status;
	 * menu actions are ignored while it is null or empty.
	 */
	private JSONObject myrow = null;
    /**
     * Built once in init and reused by each popup the More button creates.
     */
    private TopRightMenuAdapter topRightMenuAdapter;
	
	/** 错误标识  */
	private static final int STATE_ERROR = -1;
	/** 结束标识  */
	private static final int STATE_FINISH = 1;
    
	public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The extras are read before the isNet check, so they are set even when init never runs.
        navtitle = intent.getStringExtra("navtitle");
        photo_id = intent.getStringExtra("photo_id");
        if (isNet) {
        	init();
        }
    }
    public void init(){
    	setContentView(R.layout.tuiguang_myphoto_view);
    	
    	TextView tv = (TextView)findViewById(R.id.navTitle);
    	tv.setText(navtitle);
    	
    	user = MyApplication.getInstance().getUser_2();
    	fileCache = new FileCache(this);
    	
    	imgPic = (ImageView)findViewById(R.id.imgPic);
    	imgPic.setDrawingCacheEnabled(true); 
    	
    	Button btnBack = (Button)findViewById(R.id.navBtnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { finish(); }
		});
		topRightMenuAdapter = new TopRightMenuAdapter(this,getTopRightMenuData());
		
		Button btnMore = (Button)findViewById(R.id.navBtnMore);
		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		btnMore.setVisibility(View.VISIBLE);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // A new popup is built on each click, half the screen wide; for example, a
		        // 1080-pixel-wide display gives a 540-pixel popup.
		        View contentView = LayoutInflater.from(TuiGuangMyphotoView.this).inflate(R.layout.top_right_menu, null);
		        ListView listView = (ListView)contentView.findViewById(R.id.listViewMenu);
		        listView.setAdapter(topRightMenuAdapter);
		        DisplayMetrics dm = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(dm); 
		        final PopupWindow popupWindow = new PopupWindow(contentView, dm.widthPixels/2, ViewGroup.LayoutParams.WRAP_CONTENT);
		        
		        popupWindow.setFocusable(true);
		        // A background drawable together with outside touchable lets a tap outside the
		        // popup dismiss it.
		        popupWindow.setBackgroundDrawable(new BitmapDrawable());
		        popupWindow.setOutsideTouchable(true);
		        
		        View rootview = findViewById(R.id.navBtnMore);
		        popupWindow.showAsDropDown(rootview);
		        
		        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Adapter adapter = parent.getAdapter();
		        		@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) adapter.getItem(position);
		        		String types = (String) map.get("types");
		        		if(myrow!=null && myrow.length() > 0){
		        			if (types == "save") {
		        				// Saves the bitmap the ImageView currently draws, not a fresh
		        				// download, so a save before the image loads stores whatever is on
		        				// screen; the toast shows the file name setFiles2 returns.
		        				String filename = fileCache.setFiles2(getPhotoFileName(), imgPic.getDrawingCache());
			       		    	Toast.makeText(TuiGuangMyphotoView.this, "保存到手机："+filename, Toast.LENGTH_LONG).show();
			       		    	
		        			}else if(types == "delete"){
		        				String url = "https://api.app.example/?m=career&a=del_photo";
		        				new FormPost().execute(url);
		        			}
		        		}
						// The popup closes after any tap, even when myrow is not loaded and
						// nothing was done.
						popupWindow.dismiss();
					}
				});
			}
        });
		imageLoader = new ImageLoader(this);
		
		readData();
    }
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmSS");
        // The name is "photo_" plus the current time in the pattern above plus ".png".
        return "photo_"+dateFormat.format(date) + ".png";
    }

	private void readData(){
		// The ids travel in the query string of a GET, and unlike the POST requests no tokey is
		// sent.
		String url = "https://api.app.example/?m=career&a=my_photo_one&team_id="+user.getTeamId()+"&photo_id="+photo_id+"&user_id="+user.getUserId();
		new ProgressTask().execute(url);
	}

	private List<Map<String, Object>> getTopRightMenuData() {
        // Each entry's "types" value picks the action in the item click handler, and "title" and
        // "img" are what the adapter displays.
        List<Map<String, Object>> alist = new ArrayList<Map<String,Object>>();
        Map<String, Object> map = new HashMap<String,Object>();
		map.put("types","save");
		map.put("title", "保存到手机"); 
		map.put("img", R.drawable.menu_ico_map);
		alist.add(map);
        return alist;
	}

	private class ProgressTask extends AsyncTask<String, Void, JSONObject> {
		
    	@Override
		protected void onPreExecute() {
    		showProgress(true);
		}
    	@Override
    	protected JSONObject doInBackground(String... datas) {
        	String url = datas[0];
        	// myrow is set here, on the background thread, so menu actions become active once the
        	// fetch returns.
        	myrow = getMapdata2(url);
        	return myrow;
    	}

    	@Override
		protected void onPostExecute(JSONObject result) {
    		closeProgress();
    		
       		try {
    	    	if(result.getString("status").equals("success")){
    	    		// The "data" field is read as a string and parsed again into an object; only a
    	    		// non-empty object triggers loading its "img_url".
    	    		JSONObject data = new JSONObject(result.getString("data"));
    	    		if( data != null && data.length() > 0 ){
    	    			imageLoader.DisplayImage(data.getString("img_url"), imgPic); 
    	    		}
    	    	}else{
    	    		// A status other than "success" shows the server's "msg"; JSON errors are only
    	    		// printed.
    	    		Global.Message(TuiGuangMyphotoView.this, result.getString("msg"));
    	    	}
    		} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Deletes the photo by posting photo_id with the user's identity fields.
     */
    private class FormPost extends AsyncTask<String, Void, JSONObject> {
    	
    	@Override
		protected void onPreExecute() {
    		showPostProgress(true);
		}
    	@Override
    	protected JSONObject doInBackground(String... datas) {
        	String httpurl = datas[0];
        	
            List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("team_id",user.getTeamId()+""));
            params.add(new BasicNameValuePair("user_id",user.getUserId()+""));
            params.add(new BasicNameValuePair("tokey",user.getTokey()));
			params.add(new BasicNameValuePair("photo_id",photo_id));
			
    		return MyHttp.HttpPostResponse(httpurl,params);
    	}
    	@Override
		protected void onPostExecute(JSONObject result) {
    		closeProgress();

    		// A null or empty reply from MyHttp is treated as a network failure.
    		if ( result != null && result.length() > 0 ){
		       	try {
					if(result.getString("status").equals("success")){
						// RESULT_OK tells the launching activity that the photo was removed before
						// this screen closes.
						setResult(RESULT_OK);  
						finish();
					}else{
						Global.Message(TuiGuangMyphotoView.this, result.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		       	
    		}else{
    			Global.Message(TuiGuangMyphotoView.this, "提交失败: 网络繁忙，请稍后尝试。");
    		}
    	}
    }
    
}
