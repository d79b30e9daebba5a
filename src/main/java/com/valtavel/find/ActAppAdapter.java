/*
 * List adapter that shows one icon per Pic item. It keeps one inflated row per position in a map
 * instead of recycling convertView, so each row's image is requested only once. removeLast and
 * removeAll evict cached rows so they are rebuilt on the next getView.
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

public class ActAppAdapter extends BaseAdapter {
    private List<Pic> mList;
    private LayoutInflater inflater;
    private Context context;
    private ImageLoader imageLoader;
    /**
     * Rows are keyed by their position as a string, for example position 3 maps to "3".
     */
    HashMap<String, View> childs = new HashMap<String, View>();

    public ActAppAdapter(Context context, List<Pic> mList) {
        this.context = context;
        this.mList = mList;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = new ImageLoader(context);
        initList();
    }

    private void initList() {

    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored; a cached row is reused only for the same position, so each
        // position keeps its own View for the adapter's lifetime.
        View convertView1 = childs.get("" + position);
        if (convertView1 == null) {

            convertView1 = inflater.inflate(R.layout.find_act_join_item, null);

            ImageView img_icon = (ImageView) convertView1.findViewById(R.id.img_icon);

            // The item's icon must be non-null, since toString() is called on it before loading.
            imageLoader.DisplayImage(mList.get(position).getIcon().toString(), img_icon);
            childs.put("" + position, convertView1);
        }
        return convertView1;
    }

    /**
     * Removes only the cached row for that position; the list item itself stays in mList.
     */
    public void removeLast(int position) {
        childs.remove("" + position);
    }

    public void removeAll() {
        childs.clear();

    }

}
