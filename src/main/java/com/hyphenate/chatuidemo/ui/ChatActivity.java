package com.hyphenate.chatuidemo.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.tools.Global;

import java.util.List;

/**
 * The conversation with one user (extra "userId"): the messages so far, and a box to send a text.
 */
public class ChatActivity extends BaseActivity {
	private String toChatUsername, toUserIcon;
	private List<EMMessage> messages;
	private BaseAdapter adapter;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity);
		toChatUsername = getIntent().getStringExtra("userId");
		toUserIcon = getIntent().getStringExtra("to_user_icon");
		imageLoader = new ImageLoader(this);
		((TextView) findViewById(R.id.navTitle)).setText(getIntent().getStringExtra("app_username"));
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		messages = EMClient.getInstance().chatManager().getConversation(toChatUsername).getAllMessages();
		adapter = new MessageAdapter();
		((ListView) findViewById(R.id.chat_list)).setAdapter(adapter);
		final EditText input = (EditText) findViewById(R.id.et_sendmessage);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String content = input.getText().toString();
				if (Global.isEmpty(content)) {
					return;
				}
				EMClient.getInstance().chatManager().sendMessage(EMMessage.createTxtSendMessage(content, toChatUsername));
				input.setText("");
				messages = EMClient.getInstance().chatManager().getConversation(toChatUsername).getAllMessages();
				adapter.notifyDataSetChanged();
			}
		});
	}

	private class MessageAdapter extends BaseAdapter {
		public int getCount() {
			return messages.size();
		}

		public Object getItem(int position) {
			return messages.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.chat_row, parent, false);
			}
			EMMessage message = messages.get(position);
			boolean mine = !message.getFrom().equals(toChatUsername);
			((LinearLayout) convertView).setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
			ImageView avatar = (ImageView) convertView.findViewById(R.id.img_icon);
			imageLoader.DisplayImage(mine ? MyApplication.getInstance().getUser_2().getIcon() : toUserIcon, avatar);
			((TextView) convertView.findViewById(R.id.txt_msg)).setText(message.getBody().getMessage());
			return convertView;
		}
	}
}
