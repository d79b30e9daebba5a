package com.valtavel.domain;

/**
 * Plain data holder for one video file, with public fields set directly.
 */
public class VideoEntity {

	// ID
	public int ID;
	// 视频标题
	public String title;
	// 视频完整路径
	public String filePath;
	// 视频时长
	public int duration;
	// 视频大小
	public int size;

}
