/*
 * Acts as the process-wide Application. It publishes itself through static fields on creation,
 * starts the chat helper, keeps a list of registered activities so they can all be finished before
 * the process exits, and stores the logged-in user's data in shared preferences. The user name
 * lives in the default preference file and is cached in a field after the first read. The login
 * flag, the StUser profile and the ChatCountBean counters live in the private "zhixiaobang" file
 * under ET_ keys. setUser marks the session logged in and logout overwrites the same keys, so
 * isLogin and getUser_2 report whichever of the two ran last.
 */
package com.valtavel.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.hyphenate.chatuidemo.DemoHelper;
import com.valtavel.bean.ChatCountBean;
import com.valtavel.sqlite.StUser;

import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {
	/**
	 * Set in onCreate and static, so getUserName and setUserName can reach the default preferences
	 * through it.
	 */
	public static Context applicationContext;
	/**
	 * Holds the object the system created, once onCreate has run; getInstance returns it from then
	 * on.
	 */
	private static MyApplication instance;
	
	public static String currentUserNick = ""; 	
	
	/**
	 * Filled only by addActivity and walked by finishAll.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();
	public final String PREF_USERNAME = "username";
	private static final String PREF_PWD = "pwd";
	/**
	 * Cache for getUserName; null means the name has not been read yet or has been cleared.
	 */
	private String  userName = null;
	private String TAG = "MyApplication";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Both statics are set before the chat helper starts, so later getInstance calls return
		// this object.
		applicationContext = this;
		instance = this;
		//初始化chatUIDemoHelper
		DemoHelper.getInstance().init(applicationContext);
	}
	
	public static MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}
	
	// Activity集合添加Activity
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	// 退出程序
	public void exit() {
		// Finishes every registered activity, then ends the process with status 0.
		finishAll();
		System.exit(0);
	}
	// 当退出程序时关闭所有Activity
	public void finishAll() {
		for (Activity activity : activityList) {
			activity.finish();
		}
	}

	/**
	 * 获取当前登陆用户名
	 * 
	 * @return
	 */
	public String getUserName() {
		// The preferences are read only while the cache is null, so a key that was never saved is
		// looked up again on every call.
		if (userName == null) {
			userName = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(PREF_USERNAME, null);
		}
		return userName;
	}

	public void setUserName(String username) {
		// A non-null name is cached only if commit reports success, and a null name removes the
		// key and clears the cache only on success, so the cache never holds a value the
		// preferences failed to store.
		if (username != null) {
			// 保存用户名到sharepreference
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			if (pref.edit().putString(PREF_USERNAME, username).commit()) {
				userName = username;
			}
		} else if (PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().remove(PREF_USERNAME).commit()) {
			userName = null;
		}
	}

	/**
	 * 清除保存的登录用户信息
	 */
	public void logout() {
		// Clears the user name key and its cache first, then overwrites the profile stored by
		// setUser.
		setUserName(null);
		
		SharedPreferences prefs = getSharedPreferences("zhixiaobang", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();//获得编辑对象
		// Keys are overwritten rather than removed, so after logout getUser_2 returns -1 for the
		// int fields instead of its default of 0.
		editor.putBoolean("isLogin", false);
	    
		editor.putInt("ET_USERID",  -1);
	    editor.putString("ET_MOBILE", "");
	    editor.putString("ET_PASSWORD", "");
	    editor.putInt("ET_TEAMID", -1);
	    editor.putString("ET_USERNAME", "");
	    editor.putString("ET_TRUENAME", "");
	    editor.putString("ET_TOKEY", "");
	    editor.putInt("ET_MEMBERTYPE", -1);
	    editor.putInt("ET_ADDEDDATE", -1);
	    editor.putString("ET_HOMEPAGE", "");
	    editor.putString("ET_HOMESITE", "");
	    editor.putString("ET_ICON", "");
	    editor.putString("ET_ISMYSITE", "");
	    editor.putString("ET_YAOQINGURL", "");
	    editor.putString("ET_ZSURL", "");
		
	    
	    editor.commit();    
	}
	
	public boolean isLogin(){
		SharedPreferences prefs = getSharedPreferences("zhixiaobang", MODE_PRIVATE);
        // Returns false when neither setUser nor logout has ever written the flag.
        return prefs.getBoolean("isLogin", false);
	}
	
	public void setUser(StUser stUser){
		SharedPreferences prefs = getSharedPreferences("zhixiaobang", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();//获得编辑对象
		// The flag goes into the same commit as the profile, so isLogin and getUser_2 change
		// together.
		editor.putBoolean("isLogin", true);
		
				
		editor.putInt("ET_USERID", stUser.getUserId());
	    editor.putString("ET_MOBILE", stUser.getMobile());
	    editor.putString("ET_PASSWORD", stUser.getPassword());
	    editor.putInt("ET_TEAMID", stUser.getTeamId());
	    editor.putString("ET_USERNAME", stUser.getUsername());
	    editor.putString("ET_TRUENAME", stUser.getTruename());
	    editor.putString("ET_TOKEY", stUser.getTokey());
	    editor.putInt("ET_MEMBERTYPE", stUser.getMemberType());
	    editor.putInt("ET_ADDEDDATE", stUser.getAddedDate());
	    editor.putString("ET_HOMEPAGE", stUser.getHomepage());
	    editor.putString("ET_HOMESITE", stUser.getHomesite());
	    editor.putString("ET_ICON", stUser.getIcon());    
	    editor.putString("ET_ISMYSITE", stUser.getIsMysite());
	    editor.putString("ET_YAOQINGURL", stUser.getYaoqingUrl());
	    editor.putString("ET_ZSURL", stUser.getZsUrl());
	    	    	    
	    editor.commit();
	}
	
	public StUser getUser_2(){
		SharedPreferences prefs =  getSharedPreferences("zhixiaobang", MODE_PRIVATE); 
		StUser stUser = new StUser();
		
		// Defaults apply only to keys that were never written: ET_USERID reads 0 before any
		// setUser and -1 after logout.
		stUser.setUserId(prefs.getInt("ET_USERID", 0));
		stUser.setMobile(prefs.getString("ET_MOBILE", ""));
		stUser.setPassword(prefs.getString("ET_PASSWORD", ""));
		stUser.setUsername(prefs.getString("ET_USERNAME", ""));
		stUser.setTruename(prefs.getString("ET_TRUENAME", ""));
		stUser.setTokey((prefs.getString("ET_TOKEY", "")));
		stUser.setTeamId(prefs.getInt("ET_TEAMID", 0));
		stUser.setMemberType(prefs.getInt("ET_MEMBERTYPE", 0));
		stUser.setAddedDate(prefs.getInt("ET_ADDEDDATE", 0));
		stUser.setHomepage(prefs.getString("ET_HOMEPAGE", ""));
		stUser.setHomesite(prefs.getString("ET_HOMESITE", ""));
		stUser.setIcon(prefs.getString("ET_ICON", ""));
		stUser.setIsMysite(prefs.getString("ET_ISMYSITE", ""));
		stUser.setYaoqingUrl(prefs.getString("ET_YAOQINGURL", ""));
		stUser.setZsUrl(prefs.getString("ET_ZSURL", ""));
		
		return stUser;
	}
	
	/**
	 * Stores three counters as strings, each next to its own boolean flag; getUserMessage reads
	 * them back with empty-string and false defaults.
	 */
	public void setUserMessage(ChatCountBean chatCountBean){
		SharedPreferences prefs = getSharedPreferences("zhixiaobang", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();//获得编辑对象
					
		editor.putString("ET_USER_First", chatCountBean.getFirstState());
	    editor.putString("ET_INFORMATION_COUNT", chatCountBean.getInformation_count());
	    editor.putBoolean("ET_INFORMATION_COUNT_ENTER", chatCountBean.getInformation_count_enter());
	    editor.putString("ET_PAYORDER_COUNT", chatCountBean.getPayorder_count());
	    editor.putBoolean("ET_PAYORDER_COUNT_ENTER", chatCountBean.getPayorder_count_enter());
	    editor.putString("ET_USERPERSONGBOOK", chatCountBean.getUserpersongbook_count());
	    editor.putBoolean("ET_USERPERSONGBOOK_ENTER", chatCountBean.getUserpersongbook_count_enter());	    	    	    
	    editor.commit();
	}
	
	public ChatCountBean getUserMessage(){
		
		SharedPreferences prefs =  getSharedPreferences("zhixiaobang", MODE_PRIVATE); 
		ChatCountBean chatCountBean = new ChatCountBean();
		
		chatCountBean.setFirstState(prefs.getString("ET_USER_First", ""));
		chatCountBean.setInformation_count(prefs.getString("ET_INFORMATION_COUNT", ""));
		chatCountBean.setInformation_count_enter(prefs.getBoolean("ET_INFORMATION_COUNT_ENTER", false));
		chatCountBean.setPayorder_count(prefs.getString("ET_PAYORDER_COUNT", ""));
		chatCountBean.setPayorder_count_enter(prefs.getBoolean("ET_PAYORDER_COUNT_ENTER", false));
		chatCountBean.setUserpersongbook_count(prefs.getString("ET_USERPERSONGBOOK", ""));
		chatCountBean.setUserpersongbook_count_enter(prefs.getBoolean("ET_USERPERSONGBOOK_ENTER", false));		
		return chatCountBean;
	}
}
