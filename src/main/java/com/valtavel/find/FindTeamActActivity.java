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

/**
 * The team's activities: pull down refreshes, pull up loads more; a row opens the activity, and a
 * member may publish one.
 */
public class FindTeamActActivity extends BaseActivity {

    private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
    ListView listview;
    MyAdapter adapter = null;
    private PullToRefreshListView mPullToRefreshView;

    private boolean isRefresh = false;
    private boolean isLoadMore = false;

    private int currenPage = 1;

    private boolean isrun = false;

    private StUser stUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_team_act);
        stUser = MyApplication.getInstance().getUser_2();

        ((TextView) findViewById(R.id.navTitle)).setText("团队活动");
        this.findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                FindTeamActActivity.this.finish();
            }});
        findViewById(R.id.navBtnShare).setVisibility(View.GONE);
        if(stUser.getMemberType()>0){
            Button navBtnAdd=(Button)findViewById(R.id.navBtnAdd);
            navBtnAdd.setVisibility(View.VISIBLE);
            navBtnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(FindTeamActActivity.this, FindTeamActUpdateActivity.class);
                    intent.putExtra("act_id", 0);
                    startActivityForResult(intent, 1001);
                }
            });
        }

        mPullToRefreshView = (PullToRefreshListView) findViewById(R.id.teamact_pull_refresh_view);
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
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                load(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                load(false);
            }
        });

        listview = mPullToRefreshView.getRefreshableView();
        adapter = new MyAdapter(this);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> map = mData.get(position);
                Intent intent = new Intent(FindTeamActActivity.this, FindTeamActDetailActivity.class);
                intent.putExtra("act_id", map.get("act_id").toString());
                intent.putExtra("user_id", map.get("user_id").toString());
                intent.putExtra("nav_title", map.get("title").toString());
                startActivityForResult(intent, 1002);
            }
        });

        load(true);
    }

    /** Reloads the first page, or loads the next one. */
    private void load(boolean refresh) {
        if (isrun) {
            return;
        }
        isrun = true;
        isRefresh = refresh;
        isLoadMore = !refresh;
        currenPage = refresh ? 1 : currenPage + 1;
        readData();
    }

    private void readData(){
        String url = "https://api.app.example/?m=find&a=act_list&p="+currenPage;
        AjaxParams params = new AjaxParams();
        params.put("team_id", ""+stUser.getTeamId());
        params.put("user_id", ""+stUser.getUserId());
        params.put("tokey", stUser.getTokey());

        new FinalHttp().post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                if(isRefresh){
                    mData.clear();
                    adapter.removeAll();
                }
                try {
                    JSONObject jsonObj = new JSONObject(t.toString());
                    if (jsonObj.getString("status").equals("success")) {
                        JSONArray rows = new JSONArray(jsonObj.getString("data"));
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            Map<String, Object> map = new HashMap<String, Object>();
                            for (String key : new String[] { "act_id", "user_id", "truename", "title", "pic", "start_time", "end_time", "address", "app_num" }) {
                                map.put(key, row.getString(key));
                            }
                            mData.add(map);
                        }
                        if(rows.length() == 0 && currenPage > 1){
                            currenPage = currenPage - 1;
                        }
                    } else {
                        Global.MakeText(FindTeamActActivity.this, jsonObj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                done();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (isLoadMore) {
                    currenPage = currenPage - 1;
                }
                Global.MakeText(FindTeamActActivity.this, "网络异常，请检查网络连接!");
                done();
            }
        });
    }

    private void done() {
        isRefresh = false;
        isLoadMore = false;
        isrun = false;
        mPullToRefreshView.onRefreshComplete();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && (requestCode == 1001 || requestCode == 1002)) {
            load(true);
        }
    }

    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        HashMap<String, View> childs = new HashMap<String, View>();
        private ImageLoader imageLoader;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            imageLoader = new ImageLoader(context);
        }
        public int getCount() {
            return mData.size();
        }
        public Object getItem(int index) {
            return mData.get(index);
        }
        public long getItemId(int index) {
            return index;
        }
        public View getView(int index, View convertView, ViewGroup parent) {
            convertView = childs.get(index+"");
            if( convertView == null ){
                convertView = mInflater.inflate(R.layout.find_team_act_item, null);
                Map<String, Object> map = mData.get(index);
                ((TextView) convertView.findViewById(R.id.txt_title)).setText(map.get("title").toString());
                ((TextView) convertView.findViewById(R.id.txt_added_date)).setText(map.get("start_time") + "至" + map.get("end_time"));
                ((TextView) convertView.findViewById(R.id.txt_address)).setText(map.get("address").toString());
                ((TextView) convertView.findViewById(R.id.txt_app_num)).setText(map.get("truename") + " 发起，" + map.get("app_num") + "人参加");
                ImageView img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
                if(Global.isEmpty(map.get("pic").toString())){
                    img_pic.setVisibility(View.GONE);
                }else{
                    imageLoader.DisplayImage(map.get("pic").toString(), img_pic);
                }
                childs.put(index+"",convertView);
            }
            return convertView;
        }
        private void removeAll(){
            childs.clear();
        }
    }
}
