/*
 * Contract for putting a bitmap into a view, with one method for a completed load that takes a
 * display config and another for a failed load.
 */
package com.valtavel.afinal.bitmap.display;

import android.graphics.Bitmap;
import android.view.View;

import com.valtavel.afinal.bitmap.core.BitmapDisplayConfig;

public interface Displayer {
    
    void loadCompletedisplay(View imageView, Bitmap bitmap, BitmapDisplayConfig config);
    
    void loadFailDisplay(View imageView, Bitmap bitmap);

}
