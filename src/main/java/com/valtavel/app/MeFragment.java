/*
 * Shows the "me" tab inside MainTabActivity. When the host activity is created, it sets up the
 * navigation bar, wires the settings, account and contact buttons to open their screens for a
 * result, and caches the profile views. readData then posts the stored user's team id, user id and
 * tokey to the user info endpoint and fills in the icon, names and home site entry from the reply.
 * A RESULT_OK from any opened screen, or a call to refresh once the user is loaded, runs readData
 * again.
 */
package com.valtavel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavel.image.ImageLoader;
import com.valtavel.me.MeAccountActivity;
import com.valtavel.me.MeContactActivity;
import com.valtavel.me.MeMysiteActivity;
import com.valtavel.me.MeSetActivity;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends Fragment {

    /**
     * The host activity, cast in onActivityCreated; the fragment must be hosted by
     * MainTabActivity.
     */
    MainTabActivity activity;

    ImageView img_icon;
    TextView txt_truename;
    TextView txt_username;
    TextView txt_homesite_status;
    LinearLayout btn_homesite_go;
    private ImageLoader imageLoader;

    /**
     * Stays null until onActivityCreated runs; refresh checks it so that a reload is skipped
     * before setup.
     */
    StUser stUser = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.me_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup happens here rather than in onCreateView because it needs both the host activity
        // and the inflated view from getView.
        activity = (MainTabActivity) getActivity();
        stUser = MyApplication.getInstance().getUser_2();
        imageLoader = new ImageLoader(activity);
        ((TextView) getView().findViewById(R.id.navTitle)).setText("我");
        getView().findViewById(R.id.navBtnBack).setVisibility(View.GONE);
        getView().findViewById(R.id.navImgUser).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.navBtnShare).setVisibility(View.GONE);
        Button navBtnSet = (Button) getView().findViewById(R.id.navBtnSet);
        navBtnSet.setVisibility(View.VISIBLE);
        navBtnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, MeSetActivity.class);
                // All three buttons use request code 1001, so onActivityResult handles a return
                // from any of them in the same way.
                startActivityForResult(intent, 1001);
            }
        });

        getView().findViewById(R.id.btn_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, MeAccountActivity.class);
                startActivityForResult(intent, 1001);
            }
        });

        getView().findViewById(R.id.btn_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, MeContactActivity.class);
                startActivityForResult(intent, 1001);
            }
        });


        // These views are kept in fields because the readData callback fills them in later.
        img_icon = (ImageView) getView().findViewById(R.id.img_icon);
        txt_truename = (TextView) getView().findViewById(R.id.txt_truename);
        txt_username = (TextView) getView().findViewById(R.id.txt_username);
        txt_homesite_status = (TextView) getView().findViewById(R.id.txt_homesite_status);
        btn_homesite_go = (LinearLayout) getView().findViewById(R.id.btn_homesite_go);

        readData();
    }

    public void readData() {

        ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(activity, 0);
        progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject json) {
                // A null or empty reply is treated as a network problem and only shows a toast;
                // the views keep their previous contents.
                if (json != null && json.length() > 0) {
                    try {
                        if (json.getString("status").equals("success")) {
                            JSONObject data = new JSONObject(json.getString("data"));
                            imageLoader.DisplayImage(data.getString("icon"), img_icon);
                            final String truename = data.getString("truename");
                            txt_truename.setText(truename);
                            txt_username.setText("帐号：" + data.getString("username"));
                            // When is_mysite is greater than 0, the "no site" status is hidden and
                            // the home site row opens MeMysiteActivity with the true name and site
                            // URL. Otherwise the status is shown and no listener is attached in
                            // this branch.
                            int is_mysite = data.getInt("is_mysite");
                            final String homesite = data.getString("homesite");
                            if (is_mysite > 0) {
                                txt_homesite_status.setVisibility(View.GONE);
                                btn_homesite_go.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(activity, MeMysiteActivity.class);
                                        intent.putExtra("truename", truename);
                                        intent.putExtra("url", homesite);
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                txt_homesite_status.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // For a non-success status, the server's own message is shown to the
                            // user.
                            Global.Message(activity, json.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Global.MakeText(activity, "网络异常，请联系管理员!");
                }
            }
        });
        List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("team_id", "" + stUser.getTeamId()));
        params.add(new BasicNameValuePair("user_id", "" + stUser.getUserId()));
        params.add(new BasicNameValuePair("tokey", stUser.getTokey() ));
        // for_user_id is the user's own id, so the request fetches the signed-in user's profile.
        params.add(new BasicNameValuePair("for_user_id", "" + stUser.getUserId()));
        progressTaskHttpPost.setParams(params);
        progressTaskHttpPost.execute("https://api.app.example/?m=team&a=user_info");


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK triggers a reload, so a cancelled screen leaves the displayed profile
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    readData();
                    break;
            }
        }
    }

    /**
     * Lets the host reload the profile; it does nothing before onActivityCreated has loaded
     * stUser.
     */
    public void refresh() {
        if (stUser == null)
            return;
        readData();
    }
}
