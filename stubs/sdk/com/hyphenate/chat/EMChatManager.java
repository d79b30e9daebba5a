// Stand-in for the chat SDK's chat manager: conversations live in memory, so there is nothing to load.
package com.hyphenate.chat;

public class EMChatManager {
	public void loadAllConversations() {
	}
}
