// Stand-in for the chat SDK's message: a text message from the logged-in user to another user.
package com.hyphenate.chat;

public class EMMessage {
	private final String from, to;
	private final EMTextMessageBody body;

	EMMessage(String from, String to, String content) {
		this.from = from;
		this.to = to;
		this.body = new EMTextMessageBody(content);
	}

	public static EMMessage createTxtSendMessage(String content, String username) {
		return new EMMessage(EMClient.getInstance().getCurrentUser(), username, content);
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public EMTextMessageBody getBody() {
		return body;
	}
}
