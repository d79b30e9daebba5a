package com.valtavel.find;

import android.graphics.Bitmap;

/**
 * A picture in a grid: its id, kind ("upload" tile, "bitmap", or ""), URL, title and loaded bitmap.
 */
public class Pic {
	private int id;
	/**
	 * Start as empty strings, so a new Pic never returns null for type, icon or title unless a
	 * setter passes null.
	 */
	private String type = "", icon = "", title = "";
	private Bitmap bitmap;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public Bitmap getBitmap() { return bitmap; }
	public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
}
