package com.hyphenate.chatuidemo.widget.chatrow;

import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;

//自定义Row类型
public interface EaseCustomChatRowProvider
{
    /**
     * 自定义row类型数量
     * *
     */
    int getCustomChatRowTypeCount();

    /**
     * 自定义item的type
     * *
     */
    int getCustomChatRowType(EMMessage message);

    /**
     * 自定义chatrow view
     * *
     */
    EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter);
}
