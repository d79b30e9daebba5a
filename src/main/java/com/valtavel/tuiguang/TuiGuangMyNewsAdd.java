/*
 * Screen that publishes a news item made of a required title, required content and an optional
 * picture. The picture goes through its own chain: uploadShow offers camera or gallery, the chosen
 * image goes to a crop activity for a 1:1, 168 by 168 crop, and setPicToView JPEG-compresses the
 * result, Base64-encodes it and uploads it by itself. The server's returned path is kept in
 * newspic and sent as pic when the form is submitted, so the form post itself carries no image
 * bytes. isUpload refuses a new pick while an upload is pending, and submitUrl is the overridable
 * target of the form.
 */
package com.valtavel.tuiguang;

import android.content.ActivityNotFoundException;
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
import android.widget.ListView;
import android.widget.TextView;

import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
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
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TuiGuangMyNewsAdd extends BaseActivity {
	/**
	 * Request codes tag each startActivityForResult call so onActivityResult can route camera,
	 * gallery and crop results.
	 */
	private static final int CAMERA_WITH_DATA = 1688;
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int CORP_WITH_DATA = 100;
	private static final int EDIT_RESULT = 8888;
	
	StUser user;
	ListView listview;
	private List<Map<String, Object>> mData;
	EditText txtNewsTitle;
	EditText txtNewsContent;
	ImageView imgNewsPic;
	/**
	 * Folder on external storage where the camera writes its full-size photo; doTakeCamera creates
	 * it on demand.
	 */
	private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory(), "examplephotos");
	/**
	 * Set by doTakeCamera and read back when the camera result arrives, since that result carries
	 * the photo only in this file.
	 */
	private File mCurrentPhotoFile;
	private String photoFilePath;
	/**
	 * True from the start of a picture upload until either upload callback runs.
	 */
	private boolean isUpload = false;
	/**
	 * Server path of the last uploaded picture; it stays empty until an upload succeeds, so the
	 * form then posts an empty pic.
	 */
	private String newspic = "";
	/**
	 * Cropped bitmap kept until the upload reply, so the preview is set only after the server
	 * accepts it.
	 */
	Bitmap CPphoto = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isNet) {
			init();
		}
	}
	
	private void init() {
		setContentView(R.layout.tuiguang_mynews_update);
		TextView title = (TextView) findViewById(R.id.navTitle);
		title.setText("发布资讯");
		user = MyApplication.getInstance().getUser_2();
		Button btnBack = (Button) findViewById(R.id.navBtnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button submit = (Button) findViewById(R.id.navBtnSubmit);
		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		submit.setVisibility(View.VISIBLE);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are required after trimming; the picture is not.
				if (Global.isEmpty(txtNewsTitle.getText().toString().trim())) {
					Global.Message(TuiGuangMyNewsAdd.this, "标题不能为空");
				} else if (Global.isEmpty(txtNewsContent.getText().toString().trim())) {
					Global.Message(TuiGuangMyNewsAdd.this, "内容不能为空");
				} else {
					FinalHttp fh = new FinalHttp();
					String url = submitUrl();

					AjaxParams params=new AjaxParams();
					String title = txtNewsTitle.getText().toString().trim();
					String content = txtNewsContent.getText().toString().trim();

					params.put("team_id",user.getTeamId() + "");
					params.put("user_id", user.getUserId() + "");
					params.put("tokey", user.getTokey() + "");
					params.put("title", title + "");
					params.put("content", content + "");
					// A failed later upload leaves the earlier path here, which still matches the
					// preview because the preview is also updated only on success.
					params.put("pic", newspic + "");
					fh.post(url, params, new AjaxCallBack<Object>() {

						@Override
						public void onStart() {
						}
						@Override
						public void onSuccess(Object s) {
							String content = s.toString();
							JSONObject jsonObject1;
							try {
								jsonObject1 = new JSONObject(content);
								if (jsonObject1.getString("status").equals("success")) {
									TuiGuangMyNewsAdd.this.setResult(RESULT_OK, null);
									finish();

								} else {
									Global.MakeText(TuiGuangMyNewsAdd.this, jsonObject1.getString("msg"));
								}
							} catch (JSONException e) {
								Global.MakeText(TuiGuangMyNewsAdd.this, "程序异常，请联系客服");
								e.printStackTrace();
							}
						}
						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							Global.MakeText(TuiGuangMyNewsAdd.this, strMsg);
						}

					});
				}
			}
		});
		
		txtNewsTitle = (EditText)findViewById(R.id.txtNewsTitle);
		txtNewsContent = (EditText)findViewById(R.id.txtNewsContent);
		imgNewsPic = (ImageView)findViewById(R.id.imgNewsPic);
		LinearLayout btnNewsPic = (LinearLayout)findViewById(R.id.btnNewsPic);
		btnNewsPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadShow();
			}
		});
	}
	/** Where the form is posted: a new item. */
	protected String submitUrl() {
		return "https://api.app.example/?m=career&a=add_news";
	}

	/* 
	 * 上传选择框 
	 */
	public void uploadShow() {
		CameraDialog cameraDialog = new CameraDialog(
				TuiGuangMyNewsAdd.this,
				new CameraDialog.OnCustomDialogListener() {
					@Override
					public void back(String types) {
						// While a picture is still uploading, neither source is started.
						if (isUpload) {
							Global.Message(TuiGuangMyNewsAdd.this, "数据正在上传中");
						} else {
							if (types == "camera") {
								String status = Environment.getExternalStorageState();
								// The camera writes into external storage, so it is offered only
								// when that storage is mounted; the gallery has no such check.
								if (status.equals(Environment.MEDIA_MOUNTED)) {
									doTakeCamera();
								} else {
									Global.Message(TuiGuangMyNewsAdd.this, "没有SD卡");
								}
							} else if (types == "photo") {
								doTakePhoto();
							}
						}
					}
				});
		cameraDialog.show();
	}
	/* 
	 * 文件名称 
	 */
	private String getPhotoFileName() {
		// The name comes from the current time in the pattern below plus ".jpg".
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmSS");
		return dateFormat.format(date) + ".jpg";
	}
	/* 
	 * 选择照片-拍照 
	 */
	private void doTakeCamera() {
		photoFilePath= PHOTO_DIR + "/" + getPhotoFileName();
		try {
			// Creates the folder, with any missing parents, before the camera writes into it.
			PHOTO_DIR.mkdirs();
			mCurrentPhotoFile = new File(photoFilePath);
			if (!mCurrentPhotoFile.exists()) {
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			// EXTRA_OUTPUT makes the camera save into mCurrentPhotoFile, which is why the
			// CAMERA_WITH_DATA branch builds its uri from that file rather than from data.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	/* 
	 * 选择照片-相册 
	 */
	private void doTakePhoto() {
		try {
			// Launch picker to choose a photo
			final Intent intent = new Intent(Intent.ACTION_PICK, null);
			// The gallery returns the chosen image's content uri in the result intent's data.
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
		// Cancelled or failed results are ignored at every step, the crop included, so the current
		// picture stays as it was.
		if (resultCode == RESULT_OK){  
			switch (requestCode) {  
			case CAMERA_WITH_DATA:
				Uri uri = Uri.fromFile(mCurrentPhotoFile); 
				startPhotoZoom(uri);
				break;  
			case PHOTO_PICKED_WITH_DATA:  
				startPhotoZoom(data.getData()); 
				break;
			case CORP_WITH_DATA:
				// The crop result may come back without an intent, and only one carrying extras
				// leads to an upload.
				if (data != null) {
					this.setPicToView(data);
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);  
		}     
	}
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");  
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 168);
		intent.putExtra("outputY", 168);
		// return-data asks the cropper to put the cropped bitmap in the result's "data" extra,
		// which setPicToView reads instead of a file.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CORP_WITH_DATA);
	}
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			CPphoto = extras.getParcelable("data");
			// isUpload is set before the post and cleared in both callbacks, so a new pick is
			// refused until the server answers.
			isUpload = true;
			
			// 创建一个字节数组输出流
			ByteArrayOutputStream baos = new ByteArrayOutputStream( );  
			// 将Bitmap压缩成JPEG编码，质量为90  
			//参数format为图片的格式（ JPEG、PNG、WEBP ） quality为压缩质量
			CPphoto.compress( Bitmap.CompressFormat.JPEG, 90, baos );  
			//把ByteArrayOutputStream的数据写入到byte[]中去  
			byte [] buffer = baos.toByteArray();
			//编码成base64格式String  
			String tp = new String( Base64Coder.encodeLines( buffer ));  
			
			//上传图片===========================================================
			
			FinalHttp fh = new FinalHttp();
			String url = "https://api.app.example/?m=index&a=upload_photo_byte";

			AjaxParams params=new AjaxParams();
			params.put("team_id", user.getTeamId() + "");
			params.put("user_id", user.getUserId() + "");
			params.put("tokey", user.getTokey() + "");
			// The file field carries the JPEG as Base64 text split into lines by encodeLines, sent
			// as an ordinary form value.
			params.put("file", tp + "");
			fh.post(url, params, new AjaxCallBack<Object>() {

				@Override
				public void onStart() {
				}
				@Override
				public void onSuccess(Object s) {
					isUpload = false;
					String content = s.toString();
					JSONObject jsonObject1;
					try {
						jsonObject1 = new JSONObject(content);
						if (jsonObject1.getString("status").equals("success")) {
							// The returned path, not the image, is what the form later sends as
							// pic.
							newspic = jsonObject1.getString("path");
							imgNewsPic.setImageBitmap(CPphoto);
						} else {
							Global.MakeText(TuiGuangMyNewsAdd.this, jsonObject1.getString("msg"));
						}
					} catch (JSONException e) {
						Global.MakeText(TuiGuangMyNewsAdd.this, "程序异常，请联系客服");
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					isUpload = false;
					Global.MakeText(TuiGuangMyNewsAdd.this, strMsg);
				}

			});
		}
	}
	private void setFiles(Bitmap bitmap) {
		try {
			// photoFilePath is set only by doTakeCamera; before any camera capture it is null and
			// this constructor throws NullPointerException.
			FileOutputStream fileOutputStream = new FileOutputStream(photoFilePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
