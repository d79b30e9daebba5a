/*
 * Shows a fixed three-row menu for managing posted content. getData builds the rows, and MyAdapter
 * draws each one as an icon, a title and a short label. Tapping a row opens the story, news or
 * album screen chosen by that row's "types" value.
 */
package com.valtavel.tuiguang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TuiGuangSendMng extends BaseActivity{   
	ListView listview;
	MyAdapter adapter;
	private List<Map<String, Object>> mData;
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        // isNet comes from BaseActivity; when it is false, init is skipped and no layout is set.
        if(isNet){
        	init();
        }
    }

    //初始化人脉发送样式
    private void init(){
        setContentView(R.layout.renmai_main);
        
        TextView navTitle = (TextView)findViewById(R.id.navTitle);
        navTitle.setText("发布管理"); 
        
		Button navBtnBack = (Button)findViewById(R.id.navBtnBack);
		navBtnBack.setOnClickListener(new OnClickListener()
        {
		   public void onClick(View v) {
			   finish();
            }
        });
		
		Button navBtnShare = (Button)findViewById(R.id.navBtnShare);
		navBtnShare.setVisibility(View.GONE);
		
		// The list is built in code, so no network call is made and the rows are known in full
		// before the adapter is attached.
		mData = getData();  
		listview = (ListView)findViewById(R.id.listview);
		adapter = new MyAdapter(this);  
		listview.setAdapter(adapter); 
		listview.setOnItemClickListener(listviewOnItemClickHandler);
    }
    
    //发送的列表数据
    private List<Map<String, Object>> getData() {  
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();  
        
        Map<String, Object> map = new HashMap<String, Object>();  
        map.put("types", "mystory");
        map.put("title", "我的故事");
        map.put("info", "更新");
        map.put("img", R.drawable.kn);  
        list.add(map);  

        map = new HashMap<String, Object>();  
        map.put("types", "mynews");
        map.put("title", "我的资讯");
        map.put("info", "资讯");
        map.put("img", R.drawable.t_new);  
        list.add(map);  
        
        map = new HashMap<String, Object>();  
        map.put("types", "myphoto");
        map.put("title", "相册管理"); 
        map.put("info", "照片");
        map.put("img", R.drawable.gall);  
        list.add(map);  
        
        
        return list;  
    }
    //点击列表后的操作
    AdapterView.OnItemClickListener listviewOnItemClickHandler=new AdapterView.OnItemClickListener()
    {
         @Override
         public void onItemClick(AdapterView<?> parent, View view,int position, long l)
         {
				Intent intentView;
				String types = (String)((Map<String, Object>)parent.getAdapter().getItem(position)).get("types");
            	if(types == "mystory"){
            		intentView = new Intent(TuiGuangSendMng.this,TuiGuangMyStory.class);
            		startActivity(intentView);
            	}else if(types == "mynews"){
            		intentView = new Intent(TuiGuangSendMng.this,TuiGuangMyNewsList.class);
            		startActivity(intentView);
            	}else if(types == "myphoto"){
            		intentView = new Intent(TuiGuangSendMng.this,TuiGuangMyAlbum.class);
            		startActivity(intentView);
            	}
         }
    };

    public final class ViewHolder {
		public ImageView img;
		public TextView title;
		public TextView info;
	}
    /**
     * Adapter over mData; the row position also serves as the item id.
     */
    public class MyAdapter extends BaseAdapter {   
    	private LayoutInflater mInflater;
        public MyAdapter(Context context) {  
        	mInflater= LayoutInflater.from(context);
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
        	ViewHolder holder;
        	if (convertView == null) {
        		holder=new ViewHolder();
                convertView = mInflater.inflate(R.layout.renmai_main_list, null);
                holder.img = (ImageView)convertView.findViewById(R.id.leftIcon);
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.info = (TextView)convertView.findViewById(R.id.info);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			// The cast to Integer matches getData, which stores resource ids as boxed ints under
			// "img".
			holder.img.setImageResource((Integer) mData.get(position).get("img"));  
			holder.title.setText((String)mData.get(position).get("title"));  
			holder.info.setText((String)mData.get(position).get("info")); 
			return convertView;  
        }  
    }
}
