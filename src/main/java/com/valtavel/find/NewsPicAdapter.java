/*
 * Grid adapter that shows each Pic's icon URL through ImageLoader, building each cell view once
 * and caching it by position in childs instead of recycling convertView.
 */
package com.valtavel.find;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class NewsPicAdapter extends BaseAdapter {
    private Context context;
    private List<Pic> mList;
    private LayoutInflater inflater;
	private ImageLoader imageLoader; 

	HashMap<String, View> childs = new HashMap<String, View>();

    public NewsPicAdapter(Context mContext, List<Pic> mList) {
        context = mContext;
        this.mList = mList;
		inflater = LayoutInflater.from(mContext);
	    imageLoader = new ImageLoader(context);
		initList();
	}

    private void initList() {
    }

	public int getCount() {
		return this.mList.size();
	}

	public Object getItem(int position) {
		return this.mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        // The passed convertView is replaced by the cached view, so a cell stays bound to whatever
        // Pic was at that position when it was first built.
        convertView = childs.get("" + position);              
        if(convertView == null){
            convertView = inflater.inflate(R.layout.find_news_pic_gridview_item, null);
			ImageView img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
			imageLoader.DisplayImage(mList.get(position).getIcon().toString(), img_icon);

            childs.put(position+"", convertView);
        }
        return convertView;
	}

    /**
     * Dropping a cached position makes the next getView rebuild it from mList; the cache does not
     * follow list changes on its own.
     */
    public void removeLast(int position) {
        childs.remove(""+position);
    }
 
    public void removeAll() {
        childs.clear();
    }
}
