/*
 * Loads the user's story (text plus two image paths) from the server, lets the user replace either
 * image with a cropped camera or gallery picture, and posts the edited story back. readData fills
 * my1, my2 and the text box, and it sets isSubmit. Each image button sets TYPES and opens the
 * chooser. The chosen source comes back through onActivityResult to startPhotoZoom, and the crop
 * result goes to setPicToView, which uploads the picture and stores the returned path in my1 or
 * my2 according to TYPES. While an upload runs, isUpload stops a new pick.
 */
package com.valtavel.tuiguang;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Base64Coder;
import com.valtavel.tools.CameraDialog;
import com.valtavel.tools.Global;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  我的故事
 * @tuiguang_mystory_edit
 */
public class TuiGuangMyStoryEdit extends BaseActivity {	    
	// 结束
	private static final int STATE_FINISH = 1;
	// 出错
	private static final int STATE_ERROR = -1;

	// 定义结果事件
	private static final int CAMERA_WITH_DATA = 1688;// 相机
	/**
	 * Request codes that onActivityResult uses to tell the gallery, camera and crop results apart.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;// 图库
	private static final int CORP_WITH_DATA = 100;// 截图
	/**
	 * A result carrying this code makes onActivityResult reload the story through readData.
	 */
	private static final int EDIT_RESULT = 8888;// 修改页面回传

	// 拍照照片类型
	private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory(), "furuninterna");// 照片目录
	/**
	 * Set in doTakeCamera before the camera starts, and read again when the camera result arrives,
	 * so it must still point at the same file then.
	 */
	private File mCurrentPhotoFile;// 照相机拍照得到的图片
	/**
	 * Built as PHOTO_DIR plus "/" plus the time-based name from getPhotoFileName; setFiles writes
	 * its JPEG to this path.
	 */
	private String photoFilePath;// 文件路径（拍照）

	private JSONObject myrow = null;
	/**
	 * Stays false until readData gets a "success" reply, so the submit button only shows an error
	 * message before the story has loaded.
	 */
	private boolean isSubmit = false;
	/**
	 * Holds 1 for the first image slot and 2 for the second. The buttons set it before the chooser
	 * opens, and the upload success callback reads it to decide which path and which view to
	 * update.
	 */
	private int TYPES = 0;
	/**
	 * True from the start of an upload until its success or failure callback; uploadShow refuses
	 * new picks while it is set.
	 */
	private boolean isUpload = false;
	// 头像
	Bitmap CPphoto = null; 
	ImageView imgTguangMy1;
	ImageView imgTguangMy2;
	EditText txtTgStoryContent;
	private ImageLoader imageLoader;
	
	private ProgressDialog pd;

	/**
	 * Server-side image paths. readData fills them, a successful upload replaces one, and submit
	 * sends both.
	 */
	private String my1;
	private String my2;
 
    StUser user;
	  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init runs only when isNet is set, so without it the screen gets no layout, listeners or
		// data load.
		if (isNet) {
			init();
		}
	}
	
	public void init() {
		setContentView(R.layout.tuiguang_mystory_edit);
		((TextView) findViewById(R.id.navTitle)).setText("我的故事");
		user = MyApplication.getInstance().getUser_2();
		txtTgStoryContent = (EditText) findViewById(R.id.txtTgStoryContent);
		imgTguangMy1 = (ImageView) findViewById(R.id.imgTguangMy1);
		imgTguangMy2 = (ImageView) findViewById(R.id.imgTguangMy2); 
		
		Button navBtnBack = (Button) findViewById(R.id.navBtnBack);
		navBtnBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button navBtnSubmit = (Button) findViewById(R.id.navBtnSubmit);
		View navBtnShare = findViewById(R.id.navBtnShare);
		navBtnShare.setVisibility(View.GONE);
		navBtnSubmit.setVisibility(View.VISIBLE);
		navBtnSubmit.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Submitting before a successful load would send my1 and my2 without the loaded
				// values, so it is blocked here.
				if(!isSubmit){
					Global.ErrorMessage(TuiGuangMyStoryEdit.this);
				}else{
					// The dialog is dismissed in both the success and failure callbacks.
					pd = new ProgressDialog(TuiGuangMyStoryEdit.this);
					pd.setCanceledOnTouchOutside(false);
	                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                }
	            });
	            pd.setMessage("正在提交...");
	            pd.show();
				
				String content = txtTgStoryContent.getText().toString().trim(); 
				FinalHttp fh = new FinalHttp(); 
				String url = "https://api.example/?m=career&a=update_story";
				AjaxParams params = new AjaxParams();
				params.put("team_id", ""+user.getTeamId());
				params.put("user_id", ""+user.getUserId());
				params.put("tokey", ""+user.getTokey()); 
				params.put("my1", my1); 
				params.put("my2", my2); 
				params.put("content", content); 
				fh.post(url, params, new AjaxCallBack<Object>() { 
					@Override
					public void onStart() { 
						
					}
					@Override
					public void onSuccess(Object response) { 
						pd.dismiss();
						String content = response.toString();
						try {
							JSONObject jsonObject1 = new JSONObject(content);
							if (jsonObject1.getString("status").equals("success")) { 
								Global.MakeText(TuiGuangMyStoryEdit.this, jsonObject1.getString("msg"));
                				// RESULT_OK tells the calling screen that the story changed before
                				// this screen closes.
                				setResult(RESULT_OK, null); 
								finish();
							}else{
								Global.MakeText(TuiGuangMyStoryEdit.this, jsonObject1.getString("msg"));
							} 
						}  catch(JSONException e){
							// Reached when the reply is not JSON or lacks "status" or "msg".
							Global.MakeText(TuiGuangMyStoryEdit.this, "程序异常，请联系管理员");
							e.printStackTrace();
					    } 
					}
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) { 
						pd.dismiss();
						Global.MakeText(TuiGuangMyStoryEdit.this, strMsg);						
					}
				});
				}
			}
		});//我的业绩对比图
		 // Picks the first image slot, which this listener ties to imgTguangMy1 and my1.
		 LinearLayout btnMyStoryMy1=(LinearLayout)findViewById(R.id.btnMyStoryMy1);
		 btnMyStoryMy1.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 TYPES=1;
				 uploadShow();
			  }
		 });//我的随单照片

		 // Picks the second image slot, which this listener ties to imgTguangMy2 and my2.
		 LinearLayout btnMyStoryMy2=(LinearLayout)findViewById(R.id.btnMyStoryMy2);
		 btnMyStoryMy2.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 TYPES=2;
			     uploadShow();
			  }
		 });
		// Created before readData because the load callback draws both images through it.
		imageLoader = new ImageLoader(this);
		readData();
	}
 
	/**
	 * 读取数据
	 */
	private void readData() {
		FinalHttp fh = new FinalHttp(); 
		String url = "https://api.example/?m=career&a=my_story";
		AjaxParams params = new AjaxParams();
		params.put("team_id", ""+user.getTeamId());
		params.put("user_id", ""+user.getUserId());
		fh.post(url, params, new AjaxCallBack<Object>() { 
			@Override
			public void onStart() { 
				
			}
			@Override
			public void onSuccess(Object response) { 
				String content = response.toString();
				try {
					JSONObject jsonObject1 = new JSONObject(content);
					if (jsonObject1.getString("status").equals("success")) {
						// The "data" field is read as a string and then parsed again as its own
						// JSON object.
						JSONObject data = new JSONObject(jsonObject1.getString("data")); 
						// isSubmit is set before the "my1", "my2" and "content" keys are read.
						isSubmit = true;
						my1 = data.getString("my1");
						my2 = data.getString("my2"); 
						txtTgStoryContent.setText(data.getString("content"));
						imageLoader.DisplayImage(my1, imgTguangMy1);
						imageLoader.DisplayImage(my2, imgTguangMy2); 
					}else{
						Global.MakeText(TuiGuangMyStoryEdit.this, jsonObject1.getString("msg"));
					} 
				}  catch(JSONException e){
					Global.MakeText(TuiGuangMyStoryEdit.this, "程序异常，请联系客服");
					e.printStackTrace();
			    } 
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Global.MakeText(TuiGuangMyStoryEdit.this, strMsg);						
			}
		});
	}
	 
   
	
	//弹出的选切换框
	    public void uploadShow(){
			//选择背景对话框
			CameraDialog cameraDialog=new CameraDialog(TuiGuangMyStoryEdit.this,new CameraDialog.OnCustomDialogListener(){
		       //重写接口中back（）方法来处理返回的值
				public void back(String types) {
					// The choice made in the dialog is only acted on when no upload is pending.
					if(isUpload){
						Global.Message(TuiGuangMyStoryEdit.this, "数据正在上传中");
					}else{
						if(types=="camera"){
							// The camera path needs mounted external storage because the photo is
							// written under PHOTO_DIR.
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								doTakeCamera();
							}else{
								Global.Message(TuiGuangMyStoryEdit.this, "没有SD卡");
							}
						}else if(types=="photo"){
							doTakePhoto();
						}
					}
				} 
			});
			cameraDialog.show(); 
	}
		
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The file name is the current time in this pattern plus ".jpg", so two pictures taken
		// within the same formatted time share one name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmSS");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * 拿照片
	 */
	private void doTakeCamera() {
		// PHOTO_DIR is concatenated as its path string, which gives a full file path for the new
		// photo.
		photoFilePath = PHOTO_DIR + "/" + getPhotoFileName();
		try {
			// 创建照片的存储目录
			PHOTO_DIR.mkdirs();
			// 创建照相机拍照得到的图片
			mCurrentPhotoFile = new File(photoFilePath);
			if (!mCurrentPhotoFile.exists()) {

			}
			// EXTRA_OUTPUT makes the camera write the picture to mCurrentPhotoFile; the camera
			// branch of onActivityResult then crops that file.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			// 下面这句指定调用相机拍照后的照片存储的路径
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mCurrentPhotoFile));
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 选图片
	 */
	private void doTakePhoto() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any cancelled or failed result is ignored for every request code, including the crop.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case EDIT_RESULT:
			this.readData();
			break;
		case PHOTO_PICKED_WITH_DATA:// 相册
			// getData carries the URI of the picked gallery image.
			startPhotoZoom(data.getData());
			break;
		case CAMERA_WITH_DATA:// 相机
			// Crops the file the camera wrote, which was named in doTakeCamera.
			startPhotoZoom(Uri.fromFile(mCurrentPhotoFile));
			break;
		case CORP_WITH_DATA:
			// 取出裁剪后的 bitmap 图片并上传
			if (data != null)
				setPicToView(data);
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startPhotoZoom(Uri uri) {
		// Asks for a 1:1 crop scaled to 200 by 200 pixels, with the bitmap returned in the result
		// under "data".
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CORP_WITH_DATA);
	}

	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// Takes the cropped bitmap, which stays in CPphoto so the success callback can show it
			// without loading it again.
			CPphoto = extras.getParcelable("data");
			isUpload = true;
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The bitmap is compressed to JPEG at quality 90, then Base64 encoded in lines and
			// sent as the "file" form field.
			CPphoto.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			byte[] b = stream.toByteArray(); 
			String tp =new String(Base64Coder.encodeLines(b));
			FinalHttp fh = new FinalHttp(); 
			String url = "https://api.example/?m=index&a=upload_photo_byte";			
			AjaxParams params = new AjaxParams();
			params.put("team_id", ""+user.getTeamId());
			params.put("user_id", ""+user.getUserId());
			params.put("tokey", ""+user.getTokey()); 
			params.put("file", tp);
			fh.post(url, params, new AjaxCallBack<Object>() { 
				@Override
				public void onStart() { 
					
				}
				@Override
				public void onSuccess(Object response) { 
					// isUpload is cleared before parsing, so a malformed reply still unblocks the
					// next pick.
					isUpload = false;
					String content = response.toString();
					try {
						JSONObject jsonObject1 = new JSONObject(content);						
						if(jsonObject1.getString("status").equals("success")){
							// The slot chosen by TYPES gets the server path and the local bitmap.
							// With any other TYPES value, the path is dropped.
							if(TYPES==1){ 
								my1 = jsonObject1.getString("path");
								imgTguangMy1.setImageBitmap(CPphoto);
							}else if (TYPES==2){ 
								my2 = jsonObject1.getString("path");
								imgTguangMy2.setImageBitmap(CPphoto);
							}
						}else{
							Global.MakeText(TuiGuangMyStoryEdit.this, jsonObject1.getString("msg"));
						}
					} catch (JSONException e) {
						Global.MakeText(TuiGuangMyStoryEdit.this, "程序异常，请联系客服");
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					isUpload = false;
					Global.MakeText(TuiGuangMyStoryEdit.this, strMsg);						
				}
			});
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 90 to photoFilePath. A missing directory or an
	 * invalid path is only printed.
	 */
	private void setFiles(Bitmap bitmap) {
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(
					photoFilePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
	}	
}
