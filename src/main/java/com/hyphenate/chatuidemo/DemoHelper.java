package com.hyphenate.chatuidemo;

import android.content.Context;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.valtavel.app.MyApplication;

/**
 * Joins the app to the chat client: its settings model, the current user's profile and logout.
 */
public class DemoHelper {
	private static DemoHelper instance;
	private DemoModel demoModel;
	private UserProfileManager userProManager;

	public synchronized static DemoHelper getInstance() {
		if (instance == null) {
			instance = new DemoHelper();
		}
		return instance;
	}

	public void init(Context context) {
		demoModel = new DemoModel(context);
		userProManager = new UserProfileManager();
	}

	public DemoModel getModel() {
		return demoModel;
	}

	public UserProfileManager getUserProfileManager() {
		return userProManager;
	}

	public void logout(boolean unbindDeviceToken, EMCallBack callback) {
		EMClient.getInstance().logout(unbindDeviceToken, callback);
	}

	/**
	 * The logged-in user's chat profile: the nick is the user's real name.
	 */
	public static class UserProfileManager {
		public void asyncGetCurrentUserInfo() {
			MyApplication.currentUserNick = MyApplication.getInstance().getUser_2().getTruename();
		}
	}
}
