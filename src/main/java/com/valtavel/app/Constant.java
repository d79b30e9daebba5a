package com.valtavel.app;

/**
 * Holds string constants for the new-friends and group list items.
 */
public class Constant {
	public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
	//群聊
	public static final String GROUP_USERNAME = "item_groups";
}
