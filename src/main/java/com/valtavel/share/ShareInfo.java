/*
 * Plain holder of the title, text, link and bitmap of one share. Every field starts null and no
 * setter checks what it is given.
 */
package com.valtavel.share;

import android.graphics.Bitmap;

/**
 * What is shared: title, text, link and picture.
 */
public class ShareInfo {
	private String title, content, url;
	private Bitmap imageBitmap;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public Bitmap getImageBitmap() { return imageBitmap; }
	public void setImageBitmap(Bitmap imageBitmap) { this.imageBitmap = imageBitmap; }
}
