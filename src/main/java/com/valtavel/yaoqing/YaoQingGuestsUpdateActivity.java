/*
 * Shows one guest's name, zhicheng, content and picture, and posts the edited values back to the
 * server. onCreate reads the user and the guests_id and invite_id extras, wires the views, and
 * calls readData only when a guests_id was passed, so the form is otherwise left empty. Tapping
 * the picture opens CameraDialog, and doTakeCamera builds a TakeCameraUpload that onActivityResult
 * later drives through crop and upload. Its callback stores the uploaded picture URL in img_url,
 * which submit sends with the text fields. A successful submit returns RESULT_OK and closes the
 * screen.
 */
package com.valtavel.yaoqing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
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

/**
 * 展现和更新嘉宾信息
 */
public class YaoQingGuestsUpdateActivity extends BaseActivity {

        private StUser stUser = null;
        private String guests_id = null;
        private String invite_id = null;
        private ImageLoader imageLoader;
        ImageView img_pic;
        /**
         * Starts empty and holds either the picture URL loaded by readData or the one reported by
         * the upload callback; submit always sends its current value as pic.
         */
        private String img_url = "";
        EditText txt_name,txt_zhicheng,txt_content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.yaoqing_guests_update_activity); 
        stUser = MyApplication.getInstance().getUser_2();
		TextView navTitle = (TextView) this.findViewById(R.id.navTitle);
		navTitle.setText(getIntent().getStringExtra("navtitle"));
		
		guests_id = getIntent().getStringExtra("guests_id");
		invite_id = getIntent().getStringExtra("invite_id");

		imageLoader = new ImageLoader(this);
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				YaoQingGuestsUpdateActivity.this.finish();
			}
		});
		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		Button navBtnSubmit = (Button) this.findViewById(R.id.navBtnSubmit);
		navBtnSubmit.setVisibility(View.VISIBLE);
		navBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed name is checked, so a name of only spaces is rejected before any
				// request is made.
				if(Global.isEmpty(txt_name.getText().toString().trim())){
					Global.MakeText(YaoQingGuestsUpdateActivity.this, "嘉宾姓名不能为空");
				}else{
				   submit();
				}
			}
		});

		// The edit fields are assigned after the submit listener is installed, which works because
		// the listener only reads them later, on a click.
		img_pic = (ImageView)this.findViewById(R.id.img_pic);
		txt_name = (EditText)this.findViewById(R.id.txt_name);
		txt_zhicheng = (EditText)this.findViewById(R.id.txt_zhicheng);
		txt_content = (EditText)this.findViewById(R.id.txt_content);
		img_pic.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CameraDialog cd = new CameraDialog(
						YaoQingGuestsUpdateActivity.this,
					new CameraDialog.OnCustomDialogListener() {
						public void back(String types) {
							doTakeCamera(types);
						}
					});
				cd.show();
			}
		});
				
		// Without a guests_id there is nothing to load, so the fields stay empty until the user
		// fills them.
		if(!Global.isEmpty(guests_id)){
			readData();
		}
	}

	/**
	 * Request codes; onActivityResult switches on the first three, while EDIT_RESULT is not
	 * checked anywhere shown here.
	 */
	private static final int CAMERA_WITH_DATA = 1688;
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int CORP_WITH_DATA = 100;
	private static final int EDIT_RESULT = 8888;
	/**
	 * Built in doTakeCamera, so onActivityResult depends on doTakeCamera having run before a
	 * result arrives.
	 */
	private TakeCameraUpload takeCameraUpload;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK, such as a cancelled picker, fall through and change
		// nothing.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case CAMERA_WITH_DATA:
				takeCameraUpload.startPhotoZoom();
				break;

			case PHOTO_PICKED_WITH_DATA:
				takeCameraUpload.startPhotoZoom2(data.getData());
				break;
			case CORP_WITH_DATA:
		    	// The crop step's result is uploaded only when it carries an Intent.
		    	if (data != null) {
		    		takeCameraUpload.upload(data);
		    	}
				break;
			}
		}
	}
	private void doTakeCamera(String types) {
		// Capturing or picking needs external storage mounted; otherwise only a message is shown
		// and no TakeCameraUpload is created.
		String status = Environment.getExternalStorageState();

		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			Global.Message(this, "没有SD卡");
		} else {
			int sizes[] = { 100, 100 };//裁切图片的大小
			takeCameraUpload = new TakeCameraUpload(this,this,stUser,sizes,0,
				new TakeCameraUpload.OnCustomBackListener() {
					// Keeping the URL in img_url is what makes a new picture reach the server on
					// submit; the bitmap only updates the preview.
					public void back(String picurl ,Bitmap bitmap) {
						img_url = picurl;
						img_pic.setImageBitmap(bitmap);
					}
				});
			// The dialog passes back its choice as a string, and only "camera" or "photo" start a
			// capture or pick.
			if(types == "camera")
				takeCameraUpload.doTakeCamera();
			else if(types == "photo")
				takeCameraUpload.doTakePhoto();
		}
	}
	/**
	 * 读取嘉宾信息
	 */
	private void readData(){

		ProgressTaskHttpPost p = new ProgressTaskHttpPost(this,1);
		p.setOnCompleteListener(onReadComplete);
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>(); 
		// Each request carries team_id, user_id and tokey from the current user along with the
		// record ids.
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId()+""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId()+""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("guests_id", guests_id));
		params.add(new BasicNameValuePair("invite_id", invite_id));
		p.setParams(params);
		p.execute(new String[]{"https://api.invite.example/?m=invite&a=guests_info"});
	}
	private ProgressTaskHttpPost.OnCompleteListener onReadComplete = new ProgressTaskHttpPost.OnCompleteListener() {
		
		@Override
		public void onComplete(JSONObject jsonObj) {
	
			// A null or empty reply is treated as a network failure and only raises a toast.
			if(jsonObj != null && jsonObj.length()>0){
				try {
					String status = jsonObj.getString("status");
					if(status.equals("success")){
						// The data member holds a JSON string that has to be parsed a second time.
						JSONObject data = new JSONObject(jsonObj.getString("data")); 
						txt_name.setText(data.getString("name"));
						txt_zhicheng.setText(data.getString("zhicheng"));
						txt_content.setText(data.getString("content"));
						//更新嘉宾图片URL
						
						img_url = data.getString("pic");
						// The loaded URL stays in img_url, so submitting without a new photo sends
						// the same picture back.
						imageLoader.DisplayImage(img_url, img_pic);
					}else{
						Global.Message(YaoQingGuestsUpdateActivity.this, jsonObj.getString("msg"));
					}																
				} catch (JSONException e) {
					// A missing key stops the parse at that point, so fields set before it keep
					// their new values and the failure is only logged.
					e.printStackTrace();
				}
			}else{
				Global.MakeText(YaoQingGuestsUpdateActivity.this, "网络异常，请联系管理员!");
			}
		}
	};
	/**
	 * 提交嘉宾信息
	 */
	private void submit(){

		ProgressTaskHttpPost p = new ProgressTaskHttpPost(this,1);
		p.setOnCompleteListener(onSubmitComplete);
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>(); 
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId()+""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId()+""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("name", txt_name.getText().toString().trim()));
		params.add(new BasicNameValuePair("zhicheng", txt_zhicheng.getText().toString().trim()));
		params.add(new BasicNameValuePair("content", txt_content.getText().toString().trim()));
		params.add(new BasicNameValuePair("invite_id", invite_id));
		params.add(new BasicNameValuePair("guests_id", guests_id));
		params.add(new BasicNameValuePair("pic", img_url));
		p.setParams(params);
		p.execute(new String[]{"https://api.invite.example/?m=invite&a=guests_update"});
	}
	private ProgressTaskHttpPost.OnCompleteListener onSubmitComplete = new ProgressTaskHttpPost.OnCompleteListener() {
		
		@Override
		public void onComplete(JSONObject jsonObj) {
	
			if(jsonObj != null && jsonObj.length()>0){
				try {
					String status = jsonObj.getString("status");
					if(status.equals("success")){
						// RESULT_OK lets the starting activity know that the guest was saved.
						YaoQingGuestsUpdateActivity.this.setResult(RESULT_OK);
						YaoQingGuestsUpdateActivity.this.finish();
					}else{
						Global.Message(YaoQingGuestsUpdateActivity.this, jsonObj.getString("msg"));
					}																
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				Global.MakeText(YaoQingGuestsUpdateActivity.this, "网络异常，请联系管理员!");
			}
		}
	};
}
