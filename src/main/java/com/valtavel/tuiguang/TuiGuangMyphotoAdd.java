/*
 * Lets the user attach a new photo to an album: tapping the upload area opens a CameraDialog
 * choice of camera or gallery, and either result goes through onActivityResult into a 1:1, 300x300
 * crop request. The cropped bitmap goes to Upload, which posts it as base64 text and, on success,
 * previews it and keeps the returned server path in imgUrl. Submit checks that the title is not
 * blank and that imgUrl is set, then FormPost sends the title, album_id and imgUrl and closes the
 * screen with RESULT_OK on success. So an upload must succeed before submit can proceed, and the
 * isUpload flag, shared by the dialog callback and Upload, refuses a new pick while an upload is
 * running.
 */
package com.valtavel.tuiguang;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.net.MyHttp;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TuiGuangMyphotoAdd extends BaseActivity {

	private List<Map<String, Object>> mData;
	ListView listview;
	EditText txtTitle;
	ImageView imgPic;
	/**
	 * Read from the "album_id" intent extra in onCreate and sent unchanged by FormPost; it stays
	 * null if the extra is absent.
	 */
	private String album_id;
	/**
	 * Set only by a successful Upload, from the response's "path" field; the submit handler
	 * refuses to post while it is empty.
	 */
	private String imgUrl;
	/**
	 * Fetched in init; both tasks read the team id, user id and tokey from it, so they depend on
	 * init having run.
	 */
	StUser user;
	
	/** PhotoCameraDir*/
    private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory(), "furuninterna");
    /** PhotoFilePath*/
    private String photoFilePath;
    /** CurrentPhotoFile*/
    private File mCurrentPhotoFile;
    
	/**
	 * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart;
	 * they only need to be distinct from each other.
	 */
	private static final int CAMERA_WITH_DATA = 1688;
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
    private static final int CORP_WITH_DATA = 100;
    private static final int EDIT_RESULT = 8888;
    
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        // album_id is read before the isNet check, so it is set even when the layout and listeners
        // are never built.
        Intent intent = getIntent();
		album_id = intent.getStringExtra("album_id");
        if (isNet) {
        	init();
        }
    }
    
    private void init(){
    	// The layout must be set before any findViewById call below, or those calls would return
    	// null.
    	setContentView(R.layout.tuiguang_myphoto_add);
    	TextView tv = (TextView)findViewById(R.id.navTitle);
    	tv.setText("添加图片");
    	
    	user = MyApplication.getInstance().getUser_2();
    	
    	Button btnBack = (Button)findViewById(R.id.navBtnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { finish(); }
		});
		
		Button btnSubmit = (Button)findViewById(R.id.navBtnSubmit);
		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		btnSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				// The title is trimmed, so a title of only spaces is rejected here before any
				// network call.
				if( Global.isEmpty(txtTitle.getText().toString().trim())){
	       			Global.Message(TuiGuangMyphotoAdd.this, "图片名称不能为空");
	       			return;
	       		}
				if( Global.isEmpty(imgUrl)){
	       			Global.Message(TuiGuangMyphotoAdd.this, "请先上传图片");
	       			return;
	       		}
				String url = "https://api.app.example/?m=career&a=my_photo_add";
				new FormPost().execute(url);
			}
		});
		
		// Assigned after the submit listener is registered; this works because the listener only
		// reads txtTitle on click, after init has finished.
		txtTitle = (EditText)findViewById(R.id.txtTitle);
		
		imgPic = (ImageView)findViewById(R.id.imgPic);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.btnUpload);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadShow();
			}
		});
    }
    
    /**
     * True from setPicToView until Upload.onPostExecute, during which the dialog callback shows a
     * message instead of starting a new pick.
     */
    private boolean isUpload = false;
    public void uploadShow(){
    	CameraDialog myDialog = new CameraDialog(this, new CameraDialog.OnCustomDialogListener() {
			@Override
			public void back(String types) {
				if(isUpload){
					Global.Message(TuiGuangMyphotoAdd.this, "数据正在上传中");
					return;
				}
				if (types == "camera") {
					// Capture needs mounted external storage because the camera writes its output
					// to a file under PHOTO_DIR; picking from the gallery has no such check.
					if (Environment.getExternalStorageState().equals(    
						Environment.MEDIA_MOUNTED)) { 
						doTakeCamera(); 
					}else{
						Global.Message(TuiGuangMyphotoAdd.this,"没有SD卡");
					} 
				}else if(types == "photo"){
					doTakePhoto();
				}
			}
        });
		myDialog.show();
    }
    private String getPhotoFileName() {
        // The name is the current time formatted with the pattern below plus ".jpg", so each
        // capture gets a time-based name.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmSS");
        return dateFormat.format(date) + ".jpg";
    }
    /** Use camera */
    private void doTakeCamera() {
        // Both photoFilePath and mCurrentPhotoFile must be set before the camera starts, because
        // the camera branch of onActivityResult builds the crop Uri from mCurrentPhotoFile.
        photoFilePath = PHOTO_DIR + "/" + getPhotoFileName();
        try {
            PHOTO_DIR.mkdirs();
            mCurrentPhotoFile = new File(photoFilePath);
            if (!mCurrentPhotoFile.exists())  {
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE,null);
            // EXTRA_OUTPUT makes the camera app write the full image to this file, which is why
            // the camera result is read from the file rather than from the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
            startActivityForResult(intent, CAMERA_WITH_DATA);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    /** Pick Photo*/
    private void doTakePhoto() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            // The pick targets the external image store; the returned intent's data Uri points at
            // the chosen image.
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
        	startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results of any request are ignored, leaving imgUrl and the preview
        // as they were.
        if (resultCode != RESULT_OK) { return; }
        switch (requestCode) {
            case CAMERA_WITH_DATA://use camera 
            	startPhotoZoom(Uri.fromFile(mCurrentPhotoFile));
                break;
            case PHOTO_PICKED_WITH_DATA:// pick photo  
            	//本地图片的Uri
            	startPhotoZoom(data.getData());
                break;
            case CORP_WITH_DATA:
            	// Only the crop result reaches the upload; a crop without returned data is dropped
            	// here.
            	if( data != null )
					setPicToView(data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Holds the latest cropped bitmap; setPicToView replaces it, Upload compresses it off the main
     * thread, and on success it is shown in imgPic.
     */
    Bitmap CPphoto=null;
    /**
     * 调用图片剪辑程序
     */
    private void startPhotoZoom(Uri uri) {
        // Asks for a square crop scaled to 300x300 pixels with "return-data" true, so the bitmap
        // comes back in the result extras under "data", where setPicToView reads it.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CORP_WITH_DATA);
    }
    /**
     * 接收调用图片剪辑程序返回的数据
     */
    private void setPicToView(Intent picdata) {
        Bundle extras = picdata.getExtras();
        // With no extras nothing happens, and isUpload stays false so the user can pick again.
        if (extras != null) {
        	CPphoto = extras.getParcelable("data");
        	// The flag is raised before the task starts so the dialog blocks new picks from this
        	// point on.
        	isUpload = true;
        	String url = "https://api.app.example/?m=index&a=upload_photo_byte";
        	new Upload().execute(url);
        } 
    }
    private void setFiles(Bitmap CPphoto1){
    	//将Bitmap转化为文件保存
    	try {
			// Writes the bitmap as a JPEG at quality 90 to photoFilePath, which only doTakeCamera
			// sets.
			FileOutputStream fos1=new FileOutputStream(photoFilePath);
			CPphoto1.compress(Bitmap.CompressFormat.JPEG, 90, fos1);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Uploads CPphoto as a base64 "file" field along with the user's identity fields, then updates
     * the preview and imgUrl from the JSON reply.
     */
    private class Upload extends AsyncTask<String, Void, JSONObject> {
    	
    	@Override
		protected void onPreExecute() {
    		showPostProgress(true);
		}

    	@Override
    	protected JSONObject doInBackground(String... datas) {
        	String httpurl = datas[0];
        	
        	ByteArrayOutputStream bout = new ByteArrayOutputStream();  
        	// The bitmap is compressed to JPEG at quality 90 in memory, and its bytes are
        	// base64-encoded by Base64Coder.encodeLines into the string sent as "file".
        	CPphoto.compress(Bitmap.CompressFormat.JPEG, 90, bout);  
        	byte [] b =bout.toByteArray();  
        	String tp = new String(Base64Coder.encodeLines(b));
        	
            List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("team_id",user.getTeamId()+""));
            params.add(new BasicNameValuePair("user_id",user.getUserId()+""));
            params.add(new BasicNameValuePair("tokey",user.getTokey()));
			params.add(new BasicNameValuePair("file",tp));
			
    		return MyHttp.HttpPostResponse(httpurl,params);
    	}

    	@Override
		protected void onPostExecute(JSONObject result) {
    		closeProgress();
    		// The flag is cleared whatever the outcome, so a failed upload still lets the user
    		// pick a new photo.
    		isUpload = false;

    		if ( result != null && result.length() > 0 ){
    		   
		       	try {
					// Only a "success" status stores the path; otherwise the server's "msg" is
					// shown, and a missing key throws JSONException, which is only printed, so a
					// reply with no "path" leaves the preview set but imgUrl unchanged.
					if(result.getString("status").equals("success")){
						imgPic.setImageBitmap(CPphoto);
						imgUrl = result.getString("path");
					}else{
						Global.Message(TuiGuangMyphotoAdd.this, result.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		       	
    		}else{
    			Global.Message(TuiGuangMyphotoAdd.this, "上传失败: 网络繁忙，请稍后尝试。");
    		}
    	}
    }
    
    /**
     * Posts the album entry: identity fields, album_id, the trimmed title and the uploaded imgUrl.
     */
    private class FormPost extends AsyncTask<String, Void, JSONObject> {
    	
    	@Override
		protected void onPreExecute() {
    		showPostProgress(true);
		}

    	@Override
    	protected JSONObject doInBackground(String... datas) {
        	String httpurl = datas[0];
        	
            List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
            // The title is read and trimmed again at send time, giving the same value the click
            // handler checked.
            String title = txtTitle.getText().toString().trim();
            params.add(new BasicNameValuePair("team_id",user.getTeamId()+""));
            params.add(new BasicNameValuePair("user_id",user.getUserId()+""));
            params.add(new BasicNameValuePair("tokey",user.getTokey()));
			params.add(new BasicNameValuePair("album_id",album_id));
			params.add(new BasicNameValuePair("title",title));
			params.add(new BasicNameValuePair("img_url",imgUrl));
			
    		return MyHttp.HttpPostResponse(httpurl,params);
    	}

    	@Override
		protected void onPostExecute(JSONObject result) {
    		closeProgress();

    		// A null or empty reply from MyHttp is treated as a network failure and shown as a
    		// submit error.
    		if ( result != null && result.length() > 0 ){
		       	try {
					if(result.getString("status").equals("success")){
						// RESULT_OK tells the launching activity that a photo was added before
						// this screen closes.
						setResult(RESULT_OK);  
						finish();
					}else{
						Global.Message(TuiGuangMyphotoAdd.this, result.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		       	
    		}else{
    			Global.Message(TuiGuangMyphotoAdd.this, "提交失败: 网络繁忙，请稍后尝试。");
    		}
    	}
    }
	
}
