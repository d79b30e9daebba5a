package com.hyphenate.chatuidemo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The chat settings of the settings screen, kept in the app's preferences.
 */
public class DemoModel {
	private final SharedPreferences prefs;

	public DemoModel(Context context) {
		prefs = context.getSharedPreferences("chat_settings", Context.MODE_PRIVATE);
	}

	public void setSettingMsgNotification(boolean enabled) {
		prefs.edit().putBoolean("shared_key_setting_notification", enabled).commit();
	}

	public void setSettingMsgSound(boolean enabled) {
		prefs.edit().putBoolean("shared_key_setting_sound", enabled).commit();
	}

	public void setSettingMsgVibrate(boolean enabled) {
		prefs.edit().putBoolean("shared_key_setting_vibrate", enabled).commit();
	}

	public boolean getSettingMsgNotification() {
		return prefs.getBoolean("shared_key_setting_notification", true);
	}

	public boolean getSettingMsgSound() {
		return prefs.getBoolean("shared_key_setting_sound", true);
	}

	public boolean getSettingMsgVibrate() {
		return prefs.getBoolean("shared_key_setting_vibrate", true);
	}
}
