// Stand-in for the chat SDK's client: a login is a sign-in that always succeeds and remembers who is logged in.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

public class EMClient {
	private static final EMClient instance = new EMClient();
	private final EMGroupManager groupManager = new EMGroupManager();
	private final EMChatManager chatManager = new EMChatManager();
	private String currentUser;

	public static EMClient getInstance() {
		return instance;
	}

	public void login(String username, String password, EMCallBack callback) {
		currentUser = username;
		// Reports success before returning, unlike the chat SDK, which checks the password with
		// its server and can call onError.
		callback.onSuccess();
	}

	public void logout(boolean unbindToken, EMCallBack callback) {
		currentUser = null;
		callback.onSuccess();
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public EMGroupManager groupManager() {
		return groupManager;
	}

	public EMChatManager chatManager() {
		return chatManager;
	}
}
