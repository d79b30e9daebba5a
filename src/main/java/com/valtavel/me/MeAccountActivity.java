/*
 * Shows the signed-in user's own profile and routes each row to an editor, reloading after any
 * successful edit. readData posts to team user_info and fills the views, keeping province and city
 * for the city editor. onMeClick starts text, city or password editors with request code 1001, or
 * opens a camera dialog. The dialog's choice drives a TakeCameraUpload helper through capture or
 * gallery pick, then crop, then upload, with each step arriving in onActivityResult. The helper's
 * state is saved and restored across recreation so a crop can continue, and isEdit records any
 * change so that back returns RESULT_OK.
 */
package com.valtavel.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.layout.TeamFormOneTextEdit;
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

public class MeAccountActivity extends BaseActivity {
	ImageView img_icon;
	TextView txt_truename, txt_username, txt_zhicheng, txt_bbs_info, txt_city	;
	private String province,city;
	private ImageLoader imageLoader;
	
	/**
	 * Request codes for the gallery, camera and crop steps. They differ from each other and from
	 * 1001, the code every editor launched by onMeClick uses.
	 */
	private static final int CAMERA_WITH_DATA = 1688;
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int CORP_WITH_DATA = 100;
	private static final int EDIT_RESULT = 8888;
	private TakeCameraUpload takeCameraUpload;

	private String f_icon;
	
	private StUser stUser = null;
	/**
	 * Set by a successful editor result or avatar upload. The back button turns it into RESULT_OK.
	 */
	private boolean isEdit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_myaccount);
		stUser = MyApplication.getInstance().getUser_2();
		imageLoader = new ImageLoader(this);
		viewinit();
		// doTakeCamera must run first because restoreState needs an instance. Passing null matches
		// neither branch there, and the saved state is back in place before onActivityResult
		// delivers the camera or gallery result.
		if (TakeCameraUpload.hasState(savedInstanceState)) {
			doTakeCamera(null);// 只重新创建上传工具，不打开相机或相册
			takeCameraUpload.restoreState(savedInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 相机或相册在前台时本界面可能被系统重建，保存拍照路径，重建后继续裁剪上传
		if (takeCameraUpload != null) {
			takeCameraUpload.saveState(outState);
		}
	}

	private void viewinit() {
		TextView navTitle = (TextView) findViewById(R.id.navTitle);
		navTitle.setText("个人信息");

		findViewById(R.id.navBtnBack).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (isEdit)
							setResult(Activity.RESULT_OK);
						finish();
					}
				});

		Button btn_right = (Button) findViewById(R.id.navBtnShare);
		btn_right.setVisibility(View.GONE);
		img_icon = (ImageView) findViewById(R.id.img_icon);
		txt_truename = (TextView) findViewById(R.id.txt_truename);
		txt_username = (TextView) findViewById(R.id.txt_username);
		txt_zhicheng = (TextView) findViewById(R.id.txt_zhicheng);
		txt_bbs_info = (TextView) findViewById(R.id.txt_bbs_info);
		txt_city = (TextView) findViewById(R.id.txt_city);
		
		readData();
	}
	/**
	 * Asks for the user's own record by sending the same id as both user_id and for_user_id. The
	 * data field is read as a string and parsed again as JSON. A missing key throws, so views
	 * after it stay unset.
	 */
	public void readData() {
		final ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(
				this, 0);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			public void onComplete(JSONObject jsonObject1) {
				if (jsonObject1 != null && jsonObject1.length() > 0) {
					try {
						if (jsonObject1.getString("status").equals("success")) {
							JSONObject data = new JSONObject(jsonObject1
									.getString("data"));
							imageLoader.DisplayImage(data.getString("icon"), img_icon);
							province = data.getString("province");
							city = data.getString("city");
							txt_truename.setText(data.getString("truename"));
							txt_username.setText(data.getString("username"));
							txt_zhicheng.setText(data.getString("person_level"));
							txt_bbs_info.setText(data.getString("bbs_intro"));
							txt_city.setText(province + " " + city);
						} else {
							Global.Message(MeAccountActivity.this,
									jsonObject1.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Global.MakeText(MeAccountActivity.this, "网络异常，请联系管理员!");
				}
			}
		});

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId()+""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId()+""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("for_user_id", stUser.getUserId()+""));

		progressTaskHttpPost.setParams(params);
		progressTaskHttpPost.execute("https://api.sample-host.example/?m=team&a=user_info");
	}

	/**
	 * Cancelled or failed results are ignored, so a dropped photo or an unsaved edit changes
	 * nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PHOTO_PICKED_WITH_DATA:// 调用Gallery返回的
				Uri  uri = data.getData();
				takeCameraUpload.startPhotoZoom2(uri);
				break;
			case CAMERA_WITH_DATA:// 照相机程序返回的
				takeCameraUpload.startPhotoZoom();
				break;
			case CORP_WITH_DATA://剪切后的图片
				if(data !=null)
				takeCameraUpload.upload(data);
				break;
			// Every editor shares 1001, so any saved edit reloads the whole profile instead of
			// patching one view.
			case 1001:
				isEdit =true;
				readData();
				break;
			}
		}
	}

	/**
	 * 跳转界面
	 * @param view
	 */
	public void onMeClick(View view) {
		switch (view.getId()) {
		case R.id.lin_icon:
			CameraDialog cameraDialog = new CameraDialog(this, new CameraDialog.OnCustomDialogListener() {
					public void back(String types) {
						doTakeCamera(types);
					}
				});
			cameraDialog.show();
			break;
		case R.id.lin_truename:
			// Text editors get the field name the server expects, with the currently shown text as
			// the starting value.
			Intent intent = new Intent(this, TeamFormOneTextEdit.class);
			intent.putExtra("is_update", 1);
			intent.putExtra("nav_title", "姓名");
			intent.putExtra("field", "truename");
			intent.putExtra("value", txt_truename.getText().toString().trim());
			startActivityForResult(intent, 1001);
			break;
		case R.id.lin_zhicheng:
			Intent intent1 = new Intent(this, TeamFormOneTextEdit.class);
			intent1.putExtra("is_update", 1);
			intent1.putExtra("nav_title", "职称");
			intent1.putExtra("field", "person_level");
			intent1.putExtra("value", txt_zhicheng.getText().toString().trim());
			startActivityForResult(intent1, 1001);
			break;
		case R.id.lin_city:
			// Province and city come from the last successful readData and are null before it.
			Intent intent2 = new Intent(this, MeFormCity.class);
			intent2.putExtra("province", province);
			intent2.putExtra("city", city);
			startActivityForResult(intent2, 1001);
			break;
		case R.id.lin_bbs:
			Intent intent3 = new Intent(this, TeamFormOneTextEdit.class);
			intent3.putExtra("is_update", 1);
			intent3.putExtra("nav_title", "个性签名");
			intent3.putExtra("field", "bbs_intro");
			intent3.putExtra("value", txt_bbs_info.getText().toString().trim());
			startActivityForResult(intent3, 1001);
			break;
		case R.id.lin_editpwd:
			Intent intent4 = new Intent(this, MePwdUpdateActivity.class);
			startActivityForResult(intent4, 1001);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a new helper on every call, replacing any earlier one. With no mounted external
	 * storage it shows a message and leaves the helper as it was.
	 */
	private void doTakeCamera(String types) {
		String status = Environment.getExternalStorageState();// 判断是否存在SD卡
		if (!status.equals(Environment.MEDIA_MOUNTED)) {// 没有SD卡
			Global.Message(this, "没有SD卡");
		} else {
			int[] wh = {100,100};
			// On upload, the callback marks the profile edited, shows the returned bitmap and
			// stores the picture address in the cached user.
			takeCameraUpload = new TakeCameraUpload(this,this,stUser,wh,1, new TakeCameraUpload.OnCustomBackListener() {
				public void back(String picurl, Bitmap bitmap) {
					isEdit =true;
					f_icon = picurl;
					img_icon.setImageBitmap(bitmap);
					// The cached user is fetched again so the icon is written onto its latest
					// copy, which an editor such as TeamFormOneTextEdit may have replaced since
					// onCreate.
					stUser = MyApplication.getInstance().getUser_2();
					stUser.setIcon(picurl);
					MyApplication.getInstance().setUser(stUser);
				}
			});
			// The dialog's choice picks camera capture or gallery pick. Any other value, including
			// null, only creates the helper.
			if(types == "camera"){
				takeCameraUpload.doTakeCamera();
			}else if(types == "photo") {
				takeCameraUpload.doTakePhoto();
			}
		}
	}
	
}
