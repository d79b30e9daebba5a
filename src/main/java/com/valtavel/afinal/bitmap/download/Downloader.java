/*
 * Interface for fetching the data at a URI as a byte array.
 */
package com.valtavel.afinal.bitmap.download;

/**
 * 定义了下载数据的方法
 * 
 */
public interface Downloader {
	public byte[] download(String uri);
}
