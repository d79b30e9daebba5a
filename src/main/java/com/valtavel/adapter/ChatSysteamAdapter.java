/*
 * Supplies a list with system-message rows, each a string map whose "time" and "talk" values fill
 * a date field and a text field. setCarDataChangeNotify appends incoming rows and asks the list to
 * redraw. getView recycles row views through a ViewHolder tag and puts both text views on a
 * software layer before binding.
 */
package com.valtavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtavel.app.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatSysteamAdapter extends BaseAdapter {

	HashMap<String, View> childs; // 视图缓存集合
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, String>> list; // 列表数据展示集合

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public ChatSysteamAdapter(Context context) {
		childs = new HashMap<String, View>();
		mInflater = LayoutInflater.from(context);
		list = new ArrayList<HashMap<String, String>>();
	}

	/**
	 * 列表数据改变时刷新列表
	 * 
	 * @param data
	 */
	public void setCarDataChangeNotify(ArrayList<HashMap<String, String>> data) {
		// Rows accumulate across calls; an empty argument still triggers a redraw with the count
		// unchanged.
		list.addAll(data);
		notifyDataSetChanged();
	}

	/**
	 * 列表大小
	 */
	public int getCount() {
		return list.size();
	}

	/**
	 * 列表对象
	 */
	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * 选项ID
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 结合视图
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		// Only a missing convertView leads to inflating item_chat_syateam; recycled rows cast back
		// the holder stored with setTag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_chat_syateam, parent, false);
			mViewHolder = new ViewHolder();
			mViewHolder.caht_systeam_info_text_date = (TextView) convertView.findViewById(R.id.caht_systeam_info_text_date);
			mViewHolder.chat_systeam_info_text_talk = (TextView) convertView.findViewById(R.id.chat_systeam_info_text_talk);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		setLayerType(mViewHolder);

		// A key absent from a row map yields null from HashMap.get, and that null is handed to
		// setText.
		mViewHolder.caht_systeam_info_text_date.setText(list.get(position).get("time"));
		mViewHolder.chat_systeam_info_text_talk.setText(list.get(position).get("talk"));
		return convertView;
	}

	private void setLayerType(ViewHolder mViewHolder) {
		ViewHolder.configLayerType(mViewHolder.caht_systeam_info_text_date);
		ViewHolder.configLayerType(mViewHolder.chat_systeam_info_text_talk);
	}

	private class ViewHolder extends BaseViewHolder {
		TextView caht_systeam_info_text_date;     //日期
		TextView chat_systeam_info_text_talk ;    //内容
	}

}
