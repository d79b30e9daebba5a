/*
 * Adapter that fills one menu row for each map in the list. It reuses a recycled row view when one
 * is handed in and binds the icon and title every time.
 */
package com.valtavel.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavel.app.R;

import java.util.List;
import java.util.Map;

/**
 * The rows of a top-right popup menu: each map's "img" and "title"; an item is its map.
 */
public class TopRightMenuAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final List<Map<String, Object>> data;

	public TopRightMenuAdapter(Context context, List<Map<String, Object>> data) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Passing the parent with false gives the row the parent's layout params and leaves
			// attaching it to the list.
			convertView = inflater.inflate(R.layout.top_right_menu_item, parent, false);
		}
		// The map's "img" entry must hold an Integer resource id and "title" must be non-null, or
		// the cast or toString throws.
		Map<String, Object> item = data.get(position);
		((ImageView) convertView.findViewById(R.id.img_icon)).setImageResource((Integer) item.get("img"));
		((TextView) convertView.findViewById(R.id.txt_title)).setText(item.get("title").toString());
		return convertView;
	}
}
