/*
 * Runs the splash screen: it fades in the welcome image, then takes the cached credentials through
 * a backend login, a chat server login and a team member fetch before opening the main tabs, or
 * falls back to the login screen. Each step ends by sending a message to mHandler, which starts
 * the next step or navigates, so the chain moves forward one callback at a time. stUser is the
 * shared state: it is read from the application, filled in by serviceLogin, and then read by
 * loginHX and readFrineds. mStartTime is set when the credential check begins, and both navigation
 * methods use it to keep the splash on screen for at least SPLASH_DISPLAY_LENGHT milliseconds.
 */
package com.valtavel.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.umeng.analytics.MobclickAgent;
import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.sqlite.Friend;
import com.valtavel.sqlite.FriendDao;
import com.valtavel.sqlite.StUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {


    public static final String TAG = "MainActivity";
    /**
     * Message codes that mHandler handles: LOGIN_HX starts the chat login, and the other two
     * navigate away from the splash.
     */
    public static final int MSG_ID_LOGIN_HX = 0;
    public static final int MSG_ID_GO_TO_LOGIN = 1;
    public static final int MSG_ID_GO_TO_MAIN = 5;
    /**
     * The minimum time in milliseconds between the start of the credential check and navigation;
     * goToLogin and goToMain wait out whatever part of it is left.
     */
    private final long SPLASH_DISPLAY_LENGHT = 4200;

    private ImageView welcomeAd;
    private StUser stUser;
    private String username, password;
    /**
     * The baseline timestamp, set in checkCacheLogin, that both navigation methods subtract from
     * the current time.
     */
    private long mStartTime;
    private FriendDao friendDao;
    /**
     * Built inside the member list callback and then handed to a background thread for the
     * database insert.
     */
    private List<Friend> friends;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        mobclickAgent();
        MyApplication.getInstance().addActivity(this);
        init();
    }

    private void mobclickAgent() {
        //友盟在线参数更新
        MobclickAgent.updateOnlineConfig(this);
    }

    private void init() {
        welcomeAd = (ImageView) findViewById(R.id.welcomeAd);
        welcomeAd.setVisibility(View.VISIBLE);
        // The image fades from 30% to full opacity over 1.5 seconds, and fillAfter keeps it fully
        // opaque after the animation ends.
        AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);//淡入
        animation.setDuration(1500);
        animation.setFillAfter(true);
        welcomeAd.startAnimation(animation);
        // The login chain starts right after the animation begins, so the network requests run
        // while the fade plays.
        checkCacheLogin();
    }

    private void checkCacheLogin() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The splash timer starts here, before any request is sent, so time spent on the
                // network counts toward the minimum display length.
                mStartTime = System.currentTimeMillis();
                stUser = MyApplication.getInstance().getUser_2();
                username = stUser.getMobile();
                password = stUser.getPassword();
                // An empty mobile number or password means there are no cached credentials, so the
                // user goes straight to the login screen and no request is made.
                if (username.equals("") || password.equals("")) {
                    mHandler.sendEmptyMessage(MSG_ID_GO_TO_LOGIN);
                } else {
                    serviceLogin();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);  //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);// 统计时长
    }

    /**
     * 后台登陆
     */
    private void serviceLogin() {
        // Posts the cached mobile number and password to the login endpoint. A "success" status
        // fills stUser and moves on to the chat login, while any other status, unparsable JSON or
        // a failed request sends the user to the login screen.
        FinalHttp fh = new FinalHttp();
        String url = "https://api.app.example/?m=login&a=index";
        AjaxParams params = new AjaxParams();
        // 设置请求参数
        params.put("username", "" + username);
        params.put("password", "" + password);
        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object obj) {
                String content = obj.toString();
                JSONObject json;
                try {
                    json = new JSONObject(content);
                    if (json.getString("status").equals("success")) {
                        JSONObject data = new JSONObject(json.getString("data"));
                        // The added date is stored as an eight-digit integer made of the year,
                        // month and day digits, taken from the device clock at login time.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                        Date curDate = new Date(System.currentTimeMillis());
                        String dateString = formatter.format(curDate);
                        stUser.setUserId(Integer.parseInt(data.getString("user_id")));
                        // The mobile number and password are written back from the cached values,
                        // so the stored user keeps the credentials that just succeeded.
                        stUser.setMobile(username);
                        stUser.setPassword(password);
                        stUser.setUsername(data.getString("username"));
                        stUser.setTruename(data.getString("truename"));
                        stUser.setTokey(data.getString("tokey"));
                        stUser.setTeamId(Integer.parseInt(data.getString("team_id")));
                        stUser.setMemberType(Integer.parseInt(data.getString("member_type")));
                        stUser.setAddedDate(Integer.parseInt(dateString));
                        stUser.setHomepage(data.getString("homepage"));
                        stUser.setHomesite(data.getString("homesite"));
                        stUser.setIsMysite(data.getString("is_mysite"));
                        stUser.setIcon(data.getString("icon"));
                        stUser.setYaoqingUrl(data.getString("yaoqing_url"));
                        stUser.setZsUrl(data.getString("zs_url"));
                        // Publishes the refreshed user and user name to the application object
                        // before the chat login begins.
                        MyApplication.getInstance().setUserName(stUser.getUsername());
                        MyApplication.getInstance().setUser(stUser);
                        //登录聊天服务器
                        mHandler.sendEmptyMessage(MSG_ID_LOGIN_HX);
                    } else {
                        mHandler.sendEmptyMessage(MSG_ID_GO_TO_LOGIN);
                    }
                } catch (JSONException e) {
                    mHandler.sendEmptyMessage(MSG_ID_GO_TO_LOGIN);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                mHandler.sendEmptyMessage(MSG_ID_GO_TO_LOGIN);
            }
        });
    }

    private void loginHX() {
        // The chat account name is "a" followed by the numeric backend user id, for example user
        // 42 logs in as "a42".
        EMClient.getInstance().login("a" + stUser.getUserId(), "CHAT_PASSWORD_PLACEHOLDER", new EMCallBack() {//回调
            @Override
            public void onSuccess() {
                // Groups and conversations are loaded only after a successful chat login, and the
                // team member fetch follows from here.
                EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();
                readFrineds();
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String message) {
                Log.d("main", "登录聊天服务器失败！");
                // A failed chat login sends the user back to the login screen, even though the
                // backend login has already succeeded.
                mHandler.sendEmptyMessage(MSG_ID_GO_TO_LOGIN);
            }
        });
    }

    private void readFrineds(){
        FinalHttp fh = new FinalHttp();
        // Requests the first page (p=1) of the team user list for the user's team, with empty
        // keywords and with parent_id set to the user's own id.
        String url = "https://api.app.example/?m=team&a=user_list&p=1";
        AjaxParams params = new AjaxParams();
        params.put("team_id", ""+stUser.getTeamId());
        params.put("user_id", ""+ stUser.getUserId());
        params.put("tokey", stUser.getTokey());
        params.put("keywords","");
        params.put("parent_id",""+stUser.getUserId());

        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object obj) {
                String content = obj.toString();
                JSONObject json;
                try {
                    json = new JSONObject(content);
                    if (json.getString("status").equals("success")) {
                        // From this point, a "success" status, any other status, unparsable JSON
                        // and a failed request all send GO_TO_MAIN, so a failed member fetch does
                        // not keep the user out of the main screen.
                        friendDao = new FriendDao(MainActivity.this);
                        JSONArray data = new JSONArray(json.getString("data"));
                        int count = data.length();
                        friends = new ArrayList<Friend>();
                        for(int i =0; i<count;i++){
                            JSONObject jsonObject = data.getJSONObject(i);
                            Friend friend = new Friend();
                            friend.setUserId(Integer.valueOf(jsonObject.getString("user_id")));
                            friend.setTrueName(jsonObject.getString("truename"));
                            friend.setIcon(jsonObject.getString("icon"));
                            friend.setBbsIntro(jsonObject.getString("bbs_intro"));
                            friend.setProvince(jsonObject.getString("province"));
                            friend.setCity(jsonObject.getString("city"));
                            friend.setMemberNum(jsonObject.getString("member_num"));
                            friend.setAddedDate(jsonObject.getString("added_date"));
                            friend.setsex(jsonObject.getString("sex"));
                            friend.setMemberType(jsonObject.getString("member_type"));
                            friend.setPersonLevel(jsonObject.getString("person_level"));
                            friend.setUserName(jsonObject.getString("username"));
                            friend.setIsMySite(jsonObject.getString("is_mysite"));
                            friend.setMobile(jsonObject.getString("mobile"));
                            friends.add(friend);
                        }
                        // The insert runs on a separate thread so it does not block this callback.
                        // Navigation is sent right away without waiting for the insert to finish,
                        // and an empty list skips the insert entirely.
                        if(friends.size()!=0) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                   friendDao.InsertFriendListIntoDb(friends);
                                }
                            }).start();
                        }
                        mHandler.sendEmptyMessage(MSG_ID_GO_TO_MAIN);
                    } else {
                        mHandler.sendEmptyMessage(MSG_ID_GO_TO_MAIN);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_ID_GO_TO_MAIN);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                mHandler.sendEmptyMessage(MSG_ID_GO_TO_MAIN);
            }

        });
    }

    /**
     * Created as a field while the activity is constructed, so its messages and posted runnables
     * run on the main thread; every step transition and every navigation goes through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ID_LOGIN_HX:
                    loginHX();
                    break;
                case MSG_ID_GO_TO_LOGIN:
                    goToLogin();
                    break;
                case MSG_ID_GO_TO_MAIN:
                    goToMain();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Waits out the rest of the splash time before opening the login screen. For example, if this
     * runs 1200 ms after mStartTime, the switch is posted with a 3000 ms delay, and at 5000 ms it
     * happens at once. finish removes the splash from the back stack.
     */
    public void goToLogin() {
        long nowTime = System.currentTimeMillis();
        long expandTime = nowTime - mStartTime;
        if (expandTime < SPLASH_DISPLAY_LENGHT) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Intent mainIntent = new Intent(MainActivity.this,
                            LoginActivity.class);
                    MainActivity.this.startActivity(mainIntent);
                    MainActivity.this.finish();
                }
            }, SPLASH_DISPLAY_LENGHT - expandTime);
        } else {
            Intent mainIntent = new Intent(this, LoginActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }

    /**
     * Same timing rule as goToLogin, but it opens MainTabActivity; for example, a chain that
     * finishes 4000 ms after mStartTime waits another 200 ms.
     */
    public void goToMain() {
        long nowTime = System.currentTimeMillis();
        long expandTime = nowTime - mStartTime;
        if (expandTime < SPLASH_DISPLAY_LENGHT) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Intent mainIntent = new Intent(MainActivity.this,
                            MainTabActivity.class);
                    MainActivity.this.startActivity(mainIntent);
                    MainActivity.this.finish();
                }
            }, SPLASH_DISPLAY_LENGHT - expandTime);
        } else {
            Intent mainIntent = new Intent(this, MainTabActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }

}
