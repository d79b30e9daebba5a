package com.hyphenate.chatuidemo.widget.chatrow;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * One row of the chat message list.
 */
public abstract class EaseChatRow extends LinearLayout {
	public EaseChatRow(Context context) {
		super(context);
	}
}
