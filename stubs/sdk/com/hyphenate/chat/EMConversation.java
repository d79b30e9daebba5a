// Stand-in for the chat SDK's conversation: the messages between the logged-in user and one other user.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final String username;

	EMConversation(String username) {
		this.username = username;
	}

	public List<EMMessage> getAllMessages() {
		String me = EMClient.getInstance().getCurrentUser();
		List<EMMessage> out = new ArrayList<EMMessage>();
		for (EMMessage m : EMChatManager.messages) {
			if ((m.getFrom().equals(me) && m.getTo().equals(username)) || (m.getFrom().equals(username) && m.getTo().equals(me))) {
				out.add(m);
			}
		}
		return out;
	}
}
