/*
 * Static helpers that scale a bitmap to a fixed size, read a whole file into memory, and write a
 * byte array to a file inside a directory.
 */
package com.valtavel.tools;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Untilly {

	/**
	* 图片按比例大小压缩方法
	*/
	public static Bitmap zoomBitmap(Bitmap icon, int h) {
		Matrix m = new Matrix();
		// Both sides scale to 2h, so the aspect ratio is not kept. For example, h=100 with a
		// 400x300 icon gives sx=0.5 and sy≈0.667, producing a 200x200 bitmap.
		float sx = h * 2.0F / icon.getWidth();
		float sy = h * 2.0F / icon.getHeight();
		m.setScale(sx, sy);// 设置缩放比例
		return Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), m, false);
	}
	
	public static byte[] readFile(String fileName) { 
		byte[] data = null; 
		ByteArrayOutputStream outStream = null;
		FileInputStream inputStream = null;
		int readSize;
		try { 
			inputStream = new FileInputStream(fileName); // 文件输入流
			int rBuffSize = 8192; // 读取缓冲区大小 = 8K
			byte[] rbuffer = new byte[rBuffSize]; 
			outStream = new ByteArrayOutputStream(); // 输出流
			// Copies in 8 KB chunks until read returns -1, which marks end of file.
			while ( (readSize = inputStream.read(rbuffer)) != -1) {
				outStream.write(rbuffer, 0, readSize);
			} 
			data = outStream.toByteArray();
			return data; 
		} catch (Exception e) { 
			e.printStackTrace(); 
		}finally{
			try {
				if(inputStream != null)
					inputStream.close();
				if(outStream != null)
					outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		// Reached only after an exception, such as a missing file, so the caller gets null instead
		// of partial data.
		return null; 
	} 
	
	public static boolean writeToSdcard( byte[] data, String path, String fileName){
		FileOutputStream fos = null;
		boolean flag =true;
		try {
			File filePath = new File(path);
			if(!filePath.exists()){
				filePath.mkdirs();
			}
			// path and fileName are joined directly, so path must end with a separator.
			File file = new File(path + fileName);
			if(file.exists()){
				// Any existing file is deleted first, so the new data replaces it.
				file.delete();
			}
		    fos = new FileOutputStream(file);
		    fos.write(data);
		    fos.flush();
		}catch (Exception e) {
			flag = false;
		}finally{
			try {
				if(fos != null){
					fos.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// Returns false if any step threw, including directory creation or the write.
		return flag;
	}
}
