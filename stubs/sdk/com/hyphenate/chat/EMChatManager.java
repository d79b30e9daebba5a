// Stand-in for the chat SDK's chat manager: messages are kept in memory, so a message sent to a user is in
// that user's conversation.
package com.hyphenate.chat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
	static final List<EMMessage> messages = new CopyOnWriteArrayList<EMMessage>();

	public void loadAllConversations() {
	}

	public EMConversation getConversation(String username) {
		return new EMConversation(username);
	}

	public void sendMessage(EMMessage message) {
		// Only keeps the message in memory, unlike the chat SDK, which sends it to its server.
		messages.add(message);
	}
}
