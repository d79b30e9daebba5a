/*
 * Shows the signed-in user's profile page and routes to its sub-screens. Each time the activity
 * resumes, a background thread fetches the stored user and posts it through a Handler to the main
 * thread. The handler shows the cached icon and name, then posts the user's ids and token to the
 * server for fresh profile data. The reply overwrites the name and icon, fills the username, marks
 * the site status when it is enabled, and stores the contact-site URL and owner value that the
 * membership row later passes on. Click listeners on the navigation bar and the menu rows each
 * start another activity.
 */
package com.valtavel.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.layout.WebViewPreview;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.AppTools;
import com.valtavel.tools.Global;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MeActivity extends BaseActivity {

    ImageView img_icon;
    TextView txt_truename;
    TextView txt_username;
    TextView navTitle;
    Button navBtnBack;
    Button navBtnSet;

    private LinearLayout btn_account;
    private LinearLayout btn_vip;
    private LinearLayout btn_contact;
    private LinearLayout btn_yaoqing;
    private LinearLayout btn_help;

    /**
     * Set by the handler from the background load. readData reads its ids and token, so readData
     * must run only after a non-null user has arrived.
     */
    StUser stUser = null;
    private ImageLoader imageLoader;
    /**
     * Filled only by a successful readData reply. Until then contactsite is null and owner is 0,
     * and the membership row forwards those values as they are.
     */
    private String contactsite;
    private int owner;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.me_main);
        initView();
    }

    /**
     * Must run after setContentView, because every lookup searches the inflated me_main layout.
     * The listeners are wired last because they use the fields bound here.
     */
    private void initView() {
        img_icon = (ImageView) findViewById(R.id.img_icon);
        txt_truename = (TextView) findViewById(R.id.txt_truename);
        txt_username = (TextView) findViewById(R.id.txt_username);

        navTitle = (TextView) findViewById(R.id.navTitle);
        navBtnBack = (Button) findViewById(R.id.navBtnBack);

        // GONE removes the share button from the bar entirely, and the settings button is forced
        // visible in its place.
        View navBtnShare = findViewById(R.id.navBtnShare);
        navBtnShare.setVisibility(View.GONE);

        navBtnSet = (Button) findViewById(R.id.navBtnSet);
        navBtnSet.setVisibility(View.VISIBLE);

        btn_account = (LinearLayout) findViewById(R.id.btn_account);
        btn_vip = (LinearLayout) findViewById(R.id.btn_vip);
        btn_contact = (LinearLayout) findViewById(R.id.btn_contact);
        btn_yaoqing = (LinearLayout) findViewById(R.id.btn_yaoqing);
        btn_help = (LinearLayout) findViewById(R.id.btn_help);

        // This field is declared further down in the class.
        me_text_app = (TextView) findViewById(R.id.me_text_app);
        // The title is the app name plus a fixed suffix, and the membership row sends the same
        // string as its navtitle extra.
        me_text_app.setText(AppTools.getAppName(this)+"会员");
        navTitle.setText("我");

        imageLoader = new ImageLoader(this);

        initSetclick();
    }

    private void initSetclick() {
        navBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeActivity.this.finish();
            }
        });

        navBtnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MeActivity.this, MeSetActivity.class);
                startActivity(intent);
            }
        });
        btn_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MeActivity.this, MeAccountActivity.class);
                startActivity(intent);
            }
        });
        // Opens the membership page with the URL and owner from the last server reply. If it is
        // pressed before readData succeeds, it sends a null url and an owner of 0.
        btn_vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MeActivity.this, MeContactSiteActivity.class);
                intent.putExtra("navtitle", AppTools.getAppName(MeActivity.this)+"会员");
                intent.putExtra("url", contactsite);
                intent.putExtra("owner", owner);
                startActivity(intent);
            }
        });

        btn_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MeActivity.this, MeContactActivity.class);
                startActivity(intent);
            }
        });

        btn_yaoqing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MeActivity.this, MeYaoQingActivity.class);
                startActivity(intent);
            }
        });

        // Opens the generic web preview with a fixed title and a fixed help URL, independent of
        // the loaded user.
        btn_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MeActivity.this, WebViewPreview.class);
                intent.putExtra("navtitle", "帮助中心");
                intent.putExtra("url", "https://api.zxb.example/?m=help&a=index");
                startActivity(intent);
            }
        });
    }

    // Receives the user loaded on a background thread and refreshes the view
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // The Handler was created when the activity was constructed on the main thread, so
            // this runs on the main thread and may update views.
            stUser = (StUser) msg.obj;

            // A null user leaves the view untouched and skips the server request, since readData
            // needs the user's ids and token.
            if(stUser != null){
                // Shows the locally stored icon and name at once. readData's reply replaces them
                // with the server's values.
                imageLoader.DisplayImage(stUser.getIcon(), img_icon);
                txt_truename.setText(stUser.getTruename());
                readData();
            }
        }
    };
    private void onLoadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the user off the main thread. The result, null included, goes back through
                // the handler because views may only be touched on the main thread.
                StUser stUsers = MyApplication.getInstance().getUser_2();
                Message msg = new Message();
                msg.obj = stUsers;
                handler.sendMessage(msg);
            }
        }).start();
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Because the profile reloads on every resume, returning from the settings, account or
        // other screens refreshes it.
        onLoadData();
    }

    private TextView me_text_app;
    public void readData(){
        ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this, 0);
        progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
            public void onComplete(JSONObject jsonObject) {
                // A null or empty reply is treated as a network failure and only shows a toast. A
                // non-success status shows the server's msg instead.
                if(jsonObject != null && jsonObject.length() > 0){
                    try {
                        if (jsonObject.getString("status").equals("success")) {
                            // The data field is read as a string and parsed again as its own
                            // object. A missing key throws JSONException, which is caught below,
                            // and fields assigned before the failing key keep their new values.
                            // For example, a reply without truename still updates contactsite and
                            // owner but not the views.
                            JSONObject clutesObject = new JSONObject(jsonObject.getString("data"));
                            contactsite = clutesObject.getString("contactsite");
                            owner = clutesObject.getInt("owner");
                            String truename = clutesObject.getString("truename");
                            String icon = clutesObject.getString("icon");

                            imageLoader.DisplayImage(icon, img_icon);
                            txt_truename.setText(truename);
                            txt_username.setText("用户名："+clutesObject.getString("username"));

                            int is_mysite = clutesObject.getInt("is_mysite");
                            // Only a positive is_mysite changes the status text and colour. Zero
                            // or less leaves the view as the layout or an earlier reply set it.
                            if(is_mysite>0){
                                TextView txt_mysite_status = (TextView) findViewById(R.id.txt_mysite_status);
                                txt_mysite_status.setTextColor(getResources().getColor(R.color.green));
                                txt_mysite_status.setText("已开通");
                            }
                        }else  {
                            Global.Message(MeActivity.this, jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Global.MakeText(MeActivity.this, "网络异常，请联系管理员!");
                }
            }
        });
        List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
        // The ids become strings by concatenation with an empty string. for_user_id repeats
        // user_id, so the request asks for the signed-in user's own record.
        params.add(new BasicNameValuePair("team_id", ""+stUser.getTeamId()));
        params.add(new BasicNameValuePair("user_id", ""+stUser.getUserId()));
        params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
        params.add(new BasicNameValuePair("for_user_id", ""+stUser.getUserId()));
        progressTaskHttpPost.setParams(params);
        progressTaskHttpPost.execute(new String[]{"https://api.zxb.example/?m=team&a=user_info"});
    }
}
