/*
 * Supplies a list with chat-require rows, each a string map read for "truename", "added_date",
 * "content" and "icon". Rows arrive through setCarDataChangeNotify, which appends them and asks
 * the list to redraw. getView inflates item_chat_require only when no row is recycled, and it
 * keeps the four child views in a ViewHolder stored as the view's tag. It moves those children
 * onto a software layer, fills in the texts and lets FinalBitmap load the icon.
 */
package com.valtavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavel.afinal.FinalBitmap;
import com.valtavel.app.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatRequireAdapter extends BaseAdapter {
	
	HashMap<String, View> childs; //视图缓存集合
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, String>> list;       //列表数据展示集合
	private final FinalBitmap mFb;

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public ChatRequireAdapter(Context context) {
		childs = new HashMap<String, View>();
		mInflater = LayoutInflater.from(context);
		list = new ArrayList<HashMap<String, String>>();
		mFb = new FinalBitmap(context);
		// Sets the loading and failure images for every icon this adapter shows through
		// FinalBitmap.
		mFb.configLoadingImage(R.drawable.white);
		mFb.configLoadfailImage(R.drawable.ico_no_pic);
	}

	/**
	 * 列表数据改变时刷新列表
	 * 
	 * @param data
	 */
	public void setCarDataChangeNotify(ArrayList<HashMap<String, String>> data) {
		// Adds to what is already held, so repeated calls accumulate rows; getCount grows by
		// data.size() each time.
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
		// A new row pays for inflation and four findViewById lookups once; later reuse reads the
		// holder back with getTag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_chat_require,parent, false);
			mViewHolder = new ViewHolder();
			mViewHolder.chat_require_info_img_icon = (ImageView) convertView.findViewById(R.id.chat_require_info_img_icon);
			mViewHolder.chat_require_info_text_name = (TextView) convertView.findViewById(R.id.chat_require_info_text_name);
			mViewHolder.chat_require_info_text_time = (TextView) convertView.findViewById(R.id.chat_require_info_text_time);
			mViewHolder.chat_require_info_text_content = (TextView) convertView.findViewById(R.id.chat_require_info_text_content);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		// Applied on every bind, including recycled rows, to each of the four children.
		setLayerType(mViewHolder);
	
		mViewHolder.chat_require_info_text_name.setText(list.get(position).get("truename"));
		mViewHolder.chat_require_info_text_time.setText(list.get(position).get("added_date"));
		mViewHolder.chat_require_info_text_content.setText(list.get(position).get("content"));
		mFb.display(mViewHolder.chat_require_info_img_icon, list.get(position).get("icon"));
		
		return convertView;
	}
	
	private void setLayerType(ViewHolder mViewHolder) {
		ViewHolder.configLayerType(mViewHolder.chat_require_info_img_icon);
		ViewHolder.configLayerType(mViewHolder.chat_require_info_text_name);
		ViewHolder.configLayerType(mViewHolder.chat_require_info_text_time);
		ViewHolder.configLayerType(mViewHolder.chat_require_info_text_content);
	}
	
	
	/**
	 * Extends BaseViewHolder so that its static configLayerType can be called as
	 * ViewHolder.configLayerType.
	 */
	private class ViewHolder extends BaseViewHolder {
		ImageView chat_require_info_img_icon;     //图标                   
	    TextView  chat_require_info_text_name;    //姓名   
	    TextView  chat_require_info_text_time;    //时间              
		TextView  chat_require_info_text_content; //内容
	}

}
