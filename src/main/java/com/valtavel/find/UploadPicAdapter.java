/*
 * Grid adapter for pictures being attached to a news item, sharing its Pic list with the caller.
 * Entries of type "upload" show an add button, "bitmap" entries show their in-memory Bitmap, and
 * the rest load their icon URL through ImageLoader. Cell views are built once per position and
 * cached in childs, so callers must evict stale positions with removeLast or removeAll after
 * changing the list.
 */
package com.valtavel.find;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class UploadPicAdapter extends BaseAdapter {
    private Context context;
    private List<Pic> mList;
    private LayoutInflater inflater;
	private ImageLoader imageLoader; 

	HashMap<String, View> childs = new HashMap<String, View>();

    public UploadPicAdapter(Context mContext, List<Pic> mList) {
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
        // The passed convertView is replaced by the cached view, so a cached cell keeps the type
        // and image it was built with.
        convertView = childs.get("" + position);              
        if(convertView == null){
            String type = mList.get(position).getType().toString();
            if(type.equals("upload")){
				convertView = inflater.inflate(R.layout.find_pic_gridview_item_btn, null);
			}else{
				convertView = inflater.inflate(R.layout.find_pic_gridview_item_pic, null);
				ImageView img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
				if(type.equals("bitmap")){
					Bitmap bitmap = mList.get(position).getBitmap();
					// A null bitmap leaves the picture layout's image unset.
					if(bitmap!=null){
						img_icon.setImageBitmap(bitmap);
					}
				}else{
					imageLoader.DisplayImage(mList.get(position).getIcon().toString(), img_icon);
				}
			}
            childs.put(position+"", convertView);
        }
        return convertView;
	}

    /**
     * Evicting one position makes only that cell rebuild, which fits an insertion that changes a
     * single slot.
     */
    public void removeLast(int position) {
        childs.remove(""+position);
    }
 
    /**
     * Needed after a removal, since every later position shifts and its cached view no longer
     * matches.
     */
    public void removeAll() {
        childs.clear();
    }
}
