/*
 * Base class for list-row view holders. Its static configLayerType puts a view on a software layer
 * when AppTools.getPhoneAndroidSDK reports HONEYCOMB or later, and it ignores a null view.
 */
package com.valtavel.adapter;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavel.tools.AppTools;

public class BaseViewHolder {
	TextView user_name,content;
	ImageView head_img;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void configLayerType(View view) {
		// 3.0 及以上系统中关闭该视图的硬件加速，改用软件层绘制
		if (AppTools.getPhoneAndroidSDK() >= Build.VERSION_CODES.HONEYCOMB && view != null) {
			// Skips the setLayerType call when the view already uses a software layer.
			if (View.LAYER_TYPE_SOFTWARE != view.getLayerType()) {
				view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
	}

}
