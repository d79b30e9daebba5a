/*
 * Shows a paged list of team news, fetched by POSTing the user's team id, user id, token and a
 * "types" filter taken from the launching intent. A list that can be pulled from both ends drives
 * readData. Pulling down resets to page 1 and replaces the rows; pulling up moves to the next page
 * and appends to them. The pull listeners and the async callback share the fields isrun,
 * isRefresh, isLoadMore and currenPage: isrun holds off a second request while one is running, and
 * the callback clears the flags and steps the page back when a load-more returns nothing or fails.
 * Tapping a row opens a detail screen, and an OK result from the detail or add screen reloads page
 * 1.
 */
package com.valtavel.find;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.pullrefresh.PullToRefreshBase;
import com.valtavel.pullrefresh.PullToRefreshListView;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindTeamNewsActivity extends BaseActivity {

    /**
     * Backing rows for the adapter, filled only in readData's success path; each map holds six
     * string fields copied from one news item.
     */
    private List<Map<String, Object>> mData;
    ListView listview;
    MyAdapter adapter = null;
    private PullToRefreshListView mPullToRefreshView;

    /**
     * Marks which kind of request is in flight; onSuccess uses isRefresh to drop the old rows
     * before appending, and both flags decide whether to end the pull animation.
     */
    private boolean isRefresh = false;
    private boolean isLoadMore = false;

    /**
     * 1-based page number sent as p; pulling down sets it to 1, pulling up increments it before
     * the request is sent.
     */
    private int currenPage = 1;

    /**
     * Set before each readData call from the pull listeners and the initial load, and reset in
     * both onSuccess and onFailure, so a pull made during a request starts nothing.
     */
    private boolean isrun = false;

    private StUser stUser;

    private String types;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before viewinit because readData posts it and the add screen is given it.
        types = getIntent().getStringExtra("types");

        setContentView(R.layout.find_team_news);

        viewinit();
    }

    private void viewinit() {
        stUser = MyApplication.getInstance().getUser_2();

        TextView navTitle=(TextView)findViewById(R.id.navTitle);
        navTitle.setText(this.getIntent().getStringExtra("nav_title"));

        this.findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                FindTeamNewsActivity.this.finish();
            }});
        Button navBtnShare=(Button)findViewById(R.id.navBtnShare);
        // Users whose member type is above 0 get the add button; for others the share button is
        // made INVISIBLE, which hides it but keeps its space.
        if(stUser.getMemberType()>0){
            navBtnShare.setVisibility(View.GONE);
            Button navBtnAdd=(Button)findViewById(R.id.navBtnAdd);
            navBtnAdd.setVisibility(View.VISIBLE);
            navBtnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(FindTeamNewsActivity.this, FindTeamNewsUpdateActivity.class);
                    intent.putExtra("nav_title", FindTeamNewsActivity.this.getIntent().getStringExtra("nav_title"));
                    intent.putExtra("types", types);
                    // Request code 1001 is matched in onActivityResult to reload page 1 when the
                    // add screen returns RESULT_OK.
                    startActivityForResult(intent, 1001);
                }
            });
        }else{
            navBtnShare.setVisibility(View.INVISIBLE);
        }

        // 新闻列表
        mData = getData();

        // 下拉刷新
        mPullToRefreshView = (PullToRefreshListView) findViewById(R.id.teamnews_pull_refresh_view);
        // BOTH enables pull-down refresh and pull-up load-more; the (true,false) proxy calls below
        // label the start layout and the (false,true) calls label the end layout.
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
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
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
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                if(!isrun){
                    isrun = true;
                    isLoadMore = true;
                    // The page moves ahead before the request; an empty result or a failure steps
                    // it back, e.g. page 3 returns no rows, the page goes back to 2, and the next
                    // pull-up asks for 3 again.
                    currenPage = currenPage + 1;
                    readData();
                }
            }
        });

        listview = mPullToRefreshView.getRefreshableView();

        // The adapter reads mData directly, so mData must already exist when the adapter is
        // attached.
        adapter = new MyAdapter(this);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(listviewOnItemClickHandler);

        //初始加载
        if(!isrun){
            // The first load follows the same path as a pull-down: page 1 with isRefresh set.
            isrun = true;
            isRefresh = true;
            currenPage = 1;
            readData();
        }
    }

    /**
     * 读取数据
     */
    private void readData(){
        FinalHttp fh = new FinalHttp();
        // Only the page travels in the query string; team, user, token and types go in the POST
        // body.
        String url = "https://api.app.example/?m=find&a=news_list&p="+currenPage;

        AjaxParams params = new AjaxParams();
        params.put("team_id", ""+stUser.getTeamId());
        params.put("user_id", ""+stUser.getUserId());
        params.put("tokey", stUser.getTokey());
        params.put("types", types);

        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
            }
            @Override
            public void onSuccess(Object t) {
                if(isRefresh){
                    // Old rows are dropped only once a response arrives, so the list keeps showing
                    // until then and a refresh replaces the rows rather than adding to them.
                    mData.clear();
                    // 清除按位置缓存的旧列表项
                    adapter.removeAll();
                    adapter.notifyDataSetChanged();
                    isRefresh = false;
                    mPullToRefreshView.onRefreshComplete();
                }
                if(isLoadMore){
                    isLoadMore = false;
                    mPullToRefreshView.onRefreshComplete();
                }


                // The response body is taken as text and parsed here; a parse error goes to the
                // catch below.
                String jsonstring = t.toString();
                try {
                    JSONObject jsonObj;
                    jsonObj = new JSONObject(jsonstring);

                    JSONObject jsonObjectSub ;
                    String status = jsonObj.getString("status");

                    // Any other status appends nothing and leaves the page as is, but isrun is
                    // still reset further down.
                    if (status.equals("success")) {
                        //遍历新闻列表
                        JSONArray arryFeeds = new JSONArray(jsonObj.getString("data"));
                        int feedlength = arryFeeds.length();
                        for (int i = 0; i < feedlength; i++)
                        {
                            jsonObjectSub = arryFeeds.getJSONObject(i);

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("news_id", jsonObjectSub.getString("news_id"));
                            map.put("title", jsonObjectSub.getString("title"));
                            map.put("category_title", jsonObjectSub.getString("category_title"));
                            map.put("pic", jsonObjectSub.getString("pic"));
                            map.put("intro", jsonObjectSub.getString("intro"));
                            map.put("added_date", jsonObjectSub.getString("added_date"));
                            mData.add(map);
                        }

                        // An empty page is refreshed nowhere on screen; it only steps the page
                        // back, and only when the page is above 1, so a refresh that returns
                        // nothing leaves page 1.
                        if(feedlength>0){
                            adapter.notifyDataSetChanged();
                        }else{
                            if(currenPage>1){
                                currenPage = currenPage - 1;
                            }
                        }

                    }

                    // Reached whatever the status was, so the next pull can start a request.
                    isrun = false;

                } catch (JSONException e) {
                    // A response that is not valid JSON is handled like a network failure: the
                    // animation ends and the page is rolled back.
                    if(isRefresh){
                        isRefresh = false;
                        mPullToRefreshView.onRefreshComplete();
                    }
                    if(isLoadMore){
                        isLoadMore = false;
                        mPullToRefreshView.onRefreshComplete();
                    }
                    // 加载更多失败，页码退回（刷新时页码为1）
                    if(currenPage>1){
                        currenPage = currenPage - 1;
                    }
                    isrun = false;

                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Ending the pull animation and resetting isrun here lets the user try the same
                // pull again.
                if(isRefresh){
                    isRefresh = false;
                    mPullToRefreshView.onRefreshComplete();
                }
                if(isLoadMore){
                    isLoadMore = false;
                    mPullToRefreshView.onRefreshComplete();
                }
                // 加载更多失败，页码退回（刷新时页码为1）
                if(currenPage>1){
                    currenPage = currenPage - 1;
                }
                isrun = false;
            }
        });
    }

    /**
     * Starts the list empty and mutable; rows come only from readData.
     */
    private List<Map<String, Object>> getData() {
        return new ArrayList<Map<String, Object>>();
    }

    /**
     * 列表点击
     */
    AdapterView.OnItemClickListener listviewOnItemClickHandler = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItem returns the row map from mData, so news_id and title are the strings stored
            // in readData.
            String news_id = (String) ((Map<String, Object>) parent.getAdapter().getItem(position)).get("news_id");
            String title = (String) ((Map<String, Object>) parent.getAdapter().getItem(position)).get("title");

            Intent intent=new Intent(FindTeamNewsActivity.this, FindTeamNewsDetailActivity.class);
            intent.putExtra("news_id", news_id) ;
            intent.putExtra("title", title) ;
            // Request code 1002 is matched in onActivityResult to reload page 1 when the detail
            // screen returns RESULT_OK.
            startActivityForResult(intent, 1002);
        }
    };

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK triggers a reload; both codes reset to page 1 with isRefresh set, so the
        // old rows are dropped on success.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    isRefresh = true;
                    currenPage = 1;
                    readData();
                    break;
                case 1002:
                    isRefresh = true;
                    currenPage = 1;
                    readData();
                    break;
            }
        }
    }

    /**
     * 适配器
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Inflated row views keyed by position as a string, e.g. "0", "1"; a view is built once
         * per position and reused until removeAll.
         */
        HashMap<String, View> childs = new HashMap<String, View>();
        /**
         * Loads item pictures from their URLs into the row image views.
         */
        private ImageLoader imageLoader;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            imageLoader = new ImageLoader(context);
        }
        @Override
        public int getCount() {
            return mData.size();
        }
        @Override
        public Object getItem(int index) {
            return mData.get(index);
        }
        @Override
        public long getItemId(int index) {
            // Row id is simply its position.
            return index;
        }
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // The recycled view passed in is ignored; the cached view for this position is used in
            // its place, so row contents are only bound when that position is first inflated.
            convertView = childs.get(index+"");
            if( convertView == null ){
                convertView = mInflater.inflate(R.layout.find_team_news_item, null);

                ImageView img_pic=(ImageView)convertView.findViewById(R.id.img_pic);
                TextView  txt_title=(TextView)convertView.findViewById(R.id.txt_title);
                TextView  txt_type=(TextView)convertView.findViewById(R.id.txt_type);
                TextView  txt_added_date=(TextView)convertView.findViewById(R.id.txt_added_date);
                TextView  txt_intro=(TextView)convertView.findViewById(R.id.txt_intro);

                txt_title.setText(mData.get(index).get("title").toString());
                txt_type.setText(mData.get(index).get("category_title").toString());
                txt_added_date.setText(mData.get(index).get("added_date").toString());
                txt_intro.setText(mData.get(index).get("intro").toString());

                String pic_url = mData.get(index).get("pic").toString();
                // Rows with an empty picture URL hide the image entirely; because views are cached
                // by position, this choice holds until the cache is cleared.
                if(Global.isEmpty(pic_url)){
                    img_pic.setVisibility(View.GONE);
                }else{
                    imageLoader.DisplayImage(pic_url, img_pic);
                }

                childs.put(index+"",convertView);
            }
            return convertView;
        }
        /**
         * Called on refresh so that positions now holding new rows are inflated and bound again
         * instead of showing the old rows.
         */
        private void removeAll(){
            childs.clear();
        }
    }//MyAdapter

}
