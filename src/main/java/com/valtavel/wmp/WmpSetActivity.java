/*
 * Shows and edits the current user's card settings. On creation it posts the user's team id, user
 * id and tokey to the server, then fills the homesite text, the video text and the photo from the
 * reply. Only after that reply does it wire the homesite and video rows to the shared click
 * handler. Tapping a row opens WmpFormOneTextEdit with request code 1001 or 1002, and
 * onActivityResult stores the returned value and shows it. Tapping the photo opens a CameraDialog,
 * whose choice builds a TakeCameraUpload; camera, gallery and crop results then come back through
 * onActivityResult to that same instance.
 */
package com.valtavel.wmp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.layout.WmpFormOneTextEdit;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.CameraDialog;
import com.valtavel.tools.Global;
import com.valtavel.tools.TakeCameraUpload;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WmpSetActivity extends BaseActivity {

	private StUser stUser = null;
	/**
	 * onActivityResult matches these request codes to pass camera, gallery-pick and crop results
	 * on to takeCameraUpload.
	 */
	private static final int CORP_WITH_DATA = 100;
	private static final int CAMERA_WITH_DATA = 1688;
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	/**
	 * Set true whenever the photo, video or homesite value changes on this screen.
	 */
	private boolean isEdit = false;

    private final static int EDIT_RESULT = 8888;

	/**
	 * Created anew each time a photo-dialog choice reaches doTakeCamera; the follow-up steps in
	 * onActivityResult use this instance.
	 */
	private TakeCameraUpload takeCameraUpload;
	ImageView btn_photo;
	TextView txt_video,txt_homesite;
	private ImageLoader imageLoader;	
	/**
	 * f_icon holds the uploaded photo url; s_video and s_homesite start from the server reply in
	 * readData and are replaced by editor results.
	 */
	private String f_icon,s_video,s_homesite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wmp_activity_set);
		((TextView) findViewById(R.id.navTitle)).setText("名片设置");

		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		findViewById(R.id.navBtnShare).setVisibility(View.INVISIBLE);

		MyApplication application = MyApplication.getInstance();
		stUser = application.getUser_2();
		imageLoader = new ImageLoader(this);
		
		txt_homesite = (TextView)findViewById(R.id.txt_homesite);
		txt_video = (TextView)findViewById(R.id.txt_video);
		btn_photo = (ImageView)findViewById(R.id.btn_photo);
		// Only the photo button is wired here; the homesite and video rows get their listener in
		// readData after a successful load, so tapping them does nothing until then.
		btn_photo.setOnClickListener(onClickListener);
		
		readData();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
		// Cancelled results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CORP_WITH_DATA:
				if(data != null){

					takeCameraUpload.upload(data);
				}

				break;
			case CAMERA_WITH_DATA:
				// After a camera capture the crop step starts; its result returns as
				// CORP_WITH_DATA and is uploaded above.
				takeCameraUpload.startPhotoZoom();
				break;
			case PHOTO_PICKED_WITH_DATA:
				takeCameraUpload.startPhotoZoom2(data.getData());
				break;
			// video edit result
			case 1001:
				isEdit = true;
				// The editor returns the edited text under the same "value" extra that carried the
				// old value to it.
				s_video = data.getStringExtra("value");
				txt_video.setText(s_video);
				break;
			// homesite edit result
			case 1002:
				isEdit = true;
				s_homesite = data.getStringExtra("value");
				txt_homesite.setText(s_homesite);
				break;
			
		    }
	    }
	}

	View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {

			switch(v.getId()){
			// Each editor gets is_update 1, a title, the field name and the current value; request
			// codes 1001 and 1002 route the reply back to s_video or s_homesite.
			case R.id.btn_video:
				Intent intent1 = new Intent(WmpSetActivity.this,WmpFormOneTextEdit.class);
				intent1.putExtra("is_update", 1);
				intent1.putExtra("nav_title", "我的视频");
				intent1.putExtra("field", "video");
				intent1.putExtra("value", s_video);
				startActivityForResult(intent1, 1001);
				break;
			case R.id.btn_homesite:
				Intent intent12 = new Intent(WmpSetActivity.this,WmpFormOneTextEdit.class);
				intent12.putExtra("is_update", 1);
				intent12.putExtra("nav_title", "个人官网");
				intent12.putExtra("field", "homesite");
				intent12.putExtra("value", s_homesite);
				startActivityForResult(intent12, 1002);
				break;
			case R.id.btn_photo:
				// The dialog reports the user's choice as a string, which doTakeCamera maps to the
				// camera or the gallery.
				CameraDialog camera = new CameraDialog(WmpSetActivity.this, new CameraDialog.OnCustomDialogListener() {
		            @Override
		            public void back(String types) {
		            	doTakeCamera(types);
		            }
		        });
				camera.show();
				break;
			default:
				break;
			}
		} 
	}; 

	private void doTakeCamera(String types){
        
		// Stops with a message when external storage is not mounted, before any TakeCameraUpload
		// is created.
		if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			Global.Message(this, "没有SD卡");
			return;
		}
		
		int[] wh = {100, 100};
		takeCameraUpload = new TakeCameraUpload(WmpSetActivity.this, this,stUser, wh, 2,new TakeCameraUpload.OnCustomBackListener() {
			@Override
			public void back(String picurl, Bitmap bitmap) {
                // Runs when TakeCameraUpload reports a picture: the url is kept in f_icon and the
                // bitmap replaces the photo button's image.
                isEdit = true;
                f_icon = picurl;
                btn_photo.setImageBitmap(bitmap);
			}
		});

		// A types value other than these two only creates takeCameraUpload and starts nothing.
		if(types == "camera"){
			takeCameraUpload.doTakeCamera();
		}else if(types == "photo"){
			takeCameraUpload.doTakePhoto();
		}
	}


	public void readData(){

		ProgressTaskHttpPost gProgressTaskHttpPost = new ProgressTaskHttpPost(this, 0);
		gProgressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener(){

			@Override
			public void onComplete(JSONObject jObjt) {
				if(jObjt != null && jObjt.length()>0){
					try {
						if(jObjt.getString("status").equals("success"))
						{
						    // The data field arrives as a JSON string and is parsed again; a
						    // missing key throws JSONException, which is only printed, leaving
						    // later fields and the row listeners unset.
						    JSONObject item_obj = new JSONObject(jObjt.getString("data"));
						    
						    s_homesite = item_obj.getString("homesite");
						    txt_homesite.setText(s_homesite);
						    s_video = item_obj.getString("video");
						    txt_video.setText(s_video);
						    imageLoader.DisplayImage(item_obj.getString("photo"), btn_photo);
						    findViewById(R.id.btn_homesite).setOnClickListener(onClickListener);
						    findViewById(R.id.btn_video).setOnClickListener(onClickListener);

						}else{
							Global.MakeText(WmpSetActivity.this, jObjt.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else
				{
					// A null or empty reply is treated as a network failure.
					Global.MakeText(WmpSetActivity.this, "网络异常，请联系管理员!");
				}
			}

		});

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("team_id",stUser.getTeamId()+""));
		params.add(new BasicNameValuePair("user_id",stUser.getUserId()+""));
	    params.add(new BasicNameValuePair("tokey",stUser.getTokey()));

		gProgressTaskHttpPost.setParams(params);

		gProgressTaskHttpPost.execute("https://api.cardhost.example/?m=mp&a=user_info");


	}



}
