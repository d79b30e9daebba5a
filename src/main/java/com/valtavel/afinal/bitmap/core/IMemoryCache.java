/*
 * Bitmap cache contract keyed by string, covering lookup, store, removal of one entry and clearing
 * everything.
 */
package com.valtavel.afinal.bitmap.core;

import android.graphics.Bitmap;

public interface IMemoryCache {
    Bitmap get(String key);
    
    void put(String key, Bitmap bitmap);
    
    void remove(String key);
    
    void evictAll();
}
