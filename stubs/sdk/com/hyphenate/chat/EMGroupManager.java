// Stand-in for the chat SDK's group manager: the app keeps no chat groups.
package com.hyphenate.chat;

public class EMGroupManager {
	public void loadAllGroups() {
	}
}
