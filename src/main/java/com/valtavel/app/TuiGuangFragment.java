/*
 * Promotion tab fragment. It inflates its layout and sets up the shared navigation bar, where the
 * round avatar opens MeActivity. On every onResume it reads the current user on a background
 * thread and posts it to a Handler. On the Handler's thread, the user's icon, name, site, URL and
 * site flag are stored in fields, and the four promotion buttons are wired to this fragment's
 * onClick. onClick reads those fields: a positive site flag opens one of four screens, and
 * anything else opens a contact screen.
 */
package com.valtavel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavel.image.CircleImageView;
import com.valtavel.image.ImageLoader;
import com.valtavel.me.MeActivity;
import com.valtavel.me.MeContactSiteActivity;
import com.valtavel.me.MeMysiteActivity;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.AppTools;
import com.valtavel.tuiguang.TuiGuangZhaoShangActivity;
import com.valtavel.wmp.WmpActivity;
import com.valtavel.yaoqing.YaoQingActivity;

public class TuiGuangFragment extends Fragment implements OnClickListener {
    /**
     * Host activity, assigned in onActivityCreated; onClick and the avatar listener rely on it
     * being set there first.
     */
    MainTabActivity activity;
    private CircleImageView navImgUser;
    /**
     * Latest user delivered to the handler; stays null until the first message, or when the lookup
     * returns null.
     */
    StUser stUser;
    private ImageLoader imageLoader;
    public TuiGuangFragment() {
        stUser=null;
    }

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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tuiguang_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((TextView) getView().findViewById(R.id.navTitle)).setText("推广");
        // The host must be a MainTabActivity, otherwise this cast throws ClassCastException.
        activity = (MainTabActivity) getActivity();
        imageLoader = new ImageLoader(activity);
        getView().findViewById(R.id.navBtnBack).setVisibility(View.GONE);
        navImgUser = (CircleImageView) getView().findViewById(R.id.navImgUser);
        navImgUser.setVisibility(View.VISIBLE);
        navImgUser.setOnClickListener(new OnClickListener() {
                                          @Override
                                          public void onClick(View v) {

                                              Intent intent=new Intent(activity, MeActivity.class);
                                              startActivity(intent);


                                          }
                                      }
        );

        getView().findViewById(R.id.navBtnShare).setVisibility(View.INVISIBLE);
    }
    /**
     * Created with the no-argument constructor, so messages run on the Looper of the thread that
     * constructed the fragment. That is where the views are touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            stUser = (StUser) msg.obj;
            // The background thread can finish after the view is destroyed; checking getView()
            // keeps the view lookups below from failing on a detached fragment.
            if (stUser != null && getView() != null) {
                imageLoader.DisplayImage(stUser.getIcon(), navImgUser);
                truename=stUser.getTruename();
                // This flag alone decides the branch in onClick; until a user arrives it keeps its
                // default of 0.
                is_mysite=Integer.valueOf(stUser.getIsMysite());
                homesite=stUser.getHomesite();
                zsUrl=stUser.getZsUrl();
                // The buttons get their listener only here, so taps before the first successful
                // load do nothing.
                getView().findViewById(R.id.btn_mysite).setOnClickListener(TuiGuangFragment.this);
                getView().findViewById(R.id.btn_mymp).setOnClickListener(TuiGuangFragment.this);
                getView().findViewById(R.id.btn_myyq).setOnClickListener(TuiGuangFragment.this);
                getView().findViewById(R.id.btn_myzs).setOnClickListener(TuiGuangFragment.this);


                // The status markers are shown when the flag is zero or negative; nothing in this
                // class hides them again.
                if (is_mysite <= 0) {


                    getView().findViewById(R.id.btn_mysite_status).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.btn_mymp_status).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.btn_myyq_status).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.btn_myzs_status).setVisibility(View.VISIBLE);

                }
            }

            }
    };
    /**
     * Each call starts a new thread. msg.what is set to 1, but handleMessage does not read it.
     */
    private void onLoadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                StUser stUsers=MyApplication.getInstance().getUser_2();

                Message msg = new Message();
                msg.what = 1;
                msg.obj = stUsers;
                handler.sendMessage(msg);
            }
        }).start();
    }
    /**
     * These four fields are written only by the handler and read only by onClick.
     */
    private String truename;
    private int is_mysite=0;
    private String homesite;
    private String zsUrl;
    @Override
    public void onClick(View view) {
        // For example, is_mysite 1 with btn_myzs opens TuiGuangZhaoShangActivity carrying truename
        // and zsUrl, while is_mysite 0 sends every button to the contact screen.
        if (is_mysite > 0) {
            switch (view.getId()) {
                case R.id.btn_mysite:
                    Intent intent1 = new Intent(activity, MeMysiteActivity.class);
                    intent1.putExtra("truename", truename);
                    intent1.putExtra("url", homesite);
                    activity.startActivity(intent1);
                    break;
                case R.id.btn_mymp:
                    activity.startActivity(new Intent(activity, WmpActivity.class));
                    break;
                case R.id.btn_myyq:
                    activity.startActivity(new Intent(activity, YaoQingActivity.class));
                      break;
                case R.id.btn_myzs:

                    Intent intent2 = new Intent(activity, TuiGuangZhaoShangActivity.class);
                    intent2.putExtra("truename", truename);
                    intent2.putExtra("url", zsUrl);
                    activity.startActivity(intent2);
                    break;
                default:
                    break;
            }



        } else {



            // The title is the app name from AppTools with the fixed suffix appended, so an app
            // named X gives "X" followed by that suffix.
            Intent intent = new Intent(activity, MeContactSiteActivity.class);
            intent.putExtra("navtitle", AppTools.getAppName(activity)+"会员");
            startActivity(intent);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
            // The user is reloaded on every resume, so changes to the flag or URLs made in other
            // screens reach onClick after returning here.
            onLoadData();

    }
    public void refresh() {
        if (stUser == null){

        }
    }
}
