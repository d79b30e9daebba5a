/*
 * Runs a photo capture, crop and upload flow for a host Activity. doTakeCamera or doTakePhoto
 * starts the camera or the gallery. startPhotoZoom or startPhotoZoom2 starts a crop sized by wh,
 * and upload posts the cropped bitmap. Every launch goes through mActivity.startActivityForResult,
 * so the host's onActivityResult must pass each result on to the next step. saveState, hasState
 * and restoreState keep photoFilePath across recreation of the host, which startPhotoZoom needs to
 * find the captured file. On a success response, the server path and the bitmap go to the
 * OnCustomBackListener.
 */
package com.valtavel.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.sqlite.StUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TakeCameraUpload {

	private boolean isUpload = false;
	/** 拍照的照片存储位置 */
	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory(), "zhixiaobang");
	// 拍照的存储图片的file路径
	private File mCurrentPhotoFile;
	// 拍照的存储图片的路径
	private String photoFilePath;
	// 拍照取图片
	private static final int CAMERA_WITH_DATA = 1688;
	// 系统相册取图片
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	// 裁剪图片
	private static final int CORP_WITH_DATA = 100;
	// 编辑接口
	private static final int EDIT_RESULT = 8888;
	// 上传后的图片bitmap
	Bitmap CPphoto = null;
	// 截取图片裁剪图片的宽高
	private int[] wh = { 200, 200 };
	/**
	 * Sent unchanged as the "types" upload parameter.
	 */
	private int types = 0;
	Context context;
	private OnCustomBackListener customBackListener;
	private StUser stUser;
	private Activity mActivity;

	public interface OnCustomBackListener {
		void back(String path, Bitmap photo);
	}

	/**
	 * wh is stored by reference; a non-positive entry leaves that side's aspect and output size
	 * out of the crop request.
	 */
	public TakeCameraUpload(Activity mActivity, Context context,
			StUser stUser, int wh[], int types,
			OnCustomBackListener customBackListener) {
		this.mActivity = mActivity;
		this.context = context;
		this.stUser = stUser;
		this.wh = wh;
		this.types = types;
		this.customBackListener = customBackListener;
	}

	/**
	 * The name follows the pattern yyyyMMdd_HHmmss plus ".jpg", so two captures within the same
	 * second get the same name.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * 点击拍照
	 */
	public void doTakeCamera() {
		// The path is stored before the launch so that saveState can keep it if the host is
		// recreated while the camera is in front.
		photoFilePath = PHOTO_DIR + "/" + getPhotoFileName(); // 指定调用相机拍照后照片的储存路径
		try {
			// The return value of mkdirs is not checked; when the directory already exists it
			// returns false and the flow continues.
			PHOTO_DIR.mkdirs(); // 创建照片的存储目录
			mCurrentPhotoFile = new File(photoFilePath); // 给新照的照片文件命名
			if (!mCurrentPhotoFile.exists()) {
			}
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE, null);
			// EXTRA_OUTPUT makes the camera write the full image to this file instead of returning
			// it in the result data.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mCurrentPhotoFile)); // 保存至指定路径
			mActivity.startActivityForResult(intent, CAMERA_WITH_DATA); // 请求相机相应
		} catch (ActivityNotFoundException e) {
			// When no camera app exists, nothing is launched and the caller is not told.
			e.printStackTrace();
		}
	}

	/**
	 * 拍照的照片路径：相机或相册在前台时界面可能被系统重建，界面保存它
	 */
	public void saveState(Bundle outState) {
		outState.putString("photo_file", photoFilePath);
	}

	/** 重建的界面是否保存过拍照路径 */
	public static boolean hasState(Bundle savedState) {
		// A null bundle means a fresh start, so this returns false.
		return savedState != null && savedState.containsKey("photo_file");
	}

	/** 重建后交回保存的拍照路径，继续裁剪上传 */
	public void restoreState(Bundle savedState) {
		photoFilePath = savedState.getString("photo_file");
		// Guards against a null stored path so that no File is built from null.
		mCurrentPhotoFile = photoFilePath == null ? null : new File(photoFilePath);
	}

	/**
	 * 裁剪拍照的图片
	 */
	public void startPhotoZoom() {
		// Requires mCurrentPhotoFile to be set by doTakeCamera or restoreState first; the crop
		// reads the captured file.
		Uri uri = Uri.fromFile(mCurrentPhotoFile);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// Aspect is set to 1 on each side whose size is positive, so the ratio is square only when
		// both sizes are positive. For example, wh {200,200} asks for a 200x200 square, while
		// {200,0} sets only aspectX and outputX.
		if (wh[0] > 0) {
			intent.putExtra("aspectX", 1);
		}
		if (wh[1] > 0) {
			intent.putExtra("aspectY", 1);
		}
		if (wh[0] > 0) {
			intent.putExtra("outputX", wh[0]);
		}
		if (wh[1] > 0) {
			intent.putExtra("outputY", wh[1]);
		}
		intent.putExtra("scale", true);

		// return-data asks the cropper to put the bitmap in the result extras under "data", which
		// is where upload reads it.
		intent.putExtra("return-data", true);
		mActivity.startActivityForResult(intent, CORP_WITH_DATA); // 请求相机相应
	}

	/**
	 * 裁剪图片
	 */
	public void startPhotoZoom2(Uri uri) {
		// Builds the same crop request as startPhotoZoom, but for a given Uri, such as the one a
		// gallery pick returns.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		if (wh[0] > 0) {
			intent.putExtra("aspectX", 1);
		}
		if (wh[1] > 0) {
			intent.putExtra("aspectY", 1);
		}
		// outputX outputY 是裁剪图片宽高
		if (wh[0] > 0) {
			intent.putExtra("outputX", wh[0]);
		}
		if (wh[1] > 0) {
			intent.putExtra("outputY", wh[1]);
		}
		intent.putExtra("scale", true);

		intent.putExtra("return-data", true);
		mActivity.startActivityForResult(intent, CORP_WITH_DATA); // 请求相机相应
	}

	/**
	 * 上传照片
	 */
	public void upload(Intent picdata) {
		// picdata is the crop result; when it has no extras, nothing is posted and the listener is
		// not called.
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			CPphoto = (Bitmap) extras.getParcelable("data");
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The bitmap is compressed to JPEG at quality 90, and the bytes are then turned into
			// Base64 text lines.
			CPphoto.compress(Bitmap.CompressFormat.JPEG, 90, stream); // (0 -
																		// 100)压缩文件
			byte[] b = stream.toByteArray();
			// 将图片流以字符串形式存储下来
			String tp = new String(Base64Coder.encodeLines(b));
			FinalHttp fh = new FinalHttp();
			String url = "https://api.app.example/?m=index&a=upload_photo_byte";
			AjaxParams params = new AjaxParams();
			params.put("team_id", "" + stUser.getTeamId());
			params.put("user_id", "" + stUser.getUserId());
			params.put("tokey", "" + stUser.getTokey());
			// The whole image travels as a Base64 form field, not as a multipart file.
			params.put("file", "" + tp);
			params.put("types", "" + types);

			fh.post(url, params, new AjaxCallBack<Object>() {

				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(Object t) {
					String content = t.toString();
					JSONObject jsonObject1;
					try {
						jsonObject1 = new JSONObject(content);

						// Only a "success" status reaches the listener, with the server's path;
						// any other status is dropped without a message.
						if (jsonObject1.getString("status").equals("success")) {
							customBackListener.back(
									jsonObject1.getString("path"), CPphoto);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						// A response that is not the expected JSON shows a generic error toast.
						Global.MakeText(context, "程序异常，请联系客服!");
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					// On a network or HTTP failure the listener is not called.
					Global.MakeText(context, "上传失败");
				}

			});

		}

	}

	/**
	 * 从相册里面取相片
	 */
	public void doTakePhoto() {
		try {
			// The picked image's Uri comes back with PHOTO_PICKED_WITH_DATA and can be passed to
			// startPhotoZoom2.
			final Intent intent1 = new Intent(Intent.ACTION_PICK, null);
			intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			mActivity.startActivityForResult(intent1, PHOTO_PICKED_WITH_DATA);
		} catch (final ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

}
