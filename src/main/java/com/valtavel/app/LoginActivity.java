/*
 * Runs the login screen: it checks for a duplicate-login relaunch, reports device details once on
 * first install, then validates the form and posts the credentials. A successful response is
 * parsed into the shared stUser field and stored in MyApplication. Then the chat client logs in
 * with an id derived from the user id, the team member list is fetched and saved to the local
 * database, and the main tab screen opens. The single progress dialog pd is shown by submit and
 * dismissed by whichever later callback ends the chain, so submit must run before loginHX,
 * readFrineds or regEmchat, which all read stUser.
 */
package com.valtavel.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chatuidemo.DemoHelper;
import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.afinal.http.AjaxParams;
import com.valtavel.layout.WebViewPreview;
import com.valtavel.module.MyDialog;
import com.valtavel.sqlite.Friend;
import com.valtavel.sqlite.FriendDao;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private static final String LoginActivity_Log = "LoginActivity";
	private String username;
	private String password;
	private FriendDao friendDao;
    private List<Friend> friends;

	private StUser stUser;
	EditText txt_username, txt_password;
	ProgressDialog pd;
	private boolean progressShow;
	private String TAG = "LoginActivity";

	/**
	 * True only when the activity was started with the "conflict" extra; it is written into the
	 * saved state so a recreated instance goes straight to MainActivity.
	 */
	private boolean isConflict = false;
	private AlertDialog.Builder conflictBuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout is set. On a conflict relaunch it finishes this activity, but
		// viewInit below still runs on the finishing instance.
		checkConflicat(savedInstanceState);//检测在其他地方重复登录
		checkInstallInfo();
		viewInit();
	}

	/**
	 * Handles two cases: a restore whose saved state carries isConflict, which forwards to
	 * MainActivity, and a fresh start with the "conflict" extra, which logs out and shows a modal
	 * notice.
	 */
	private void checkConflicat(Bundle savedInstanceState){
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("isConflict", false)) {
			isConflict = false;
			// Cleared so this bundle no longer carries the flag.
			savedInstanceState.putBoolean("isConflict", false);
			finish();
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
		} else if (getIntent().getBooleanExtra("conflict", false)) {
			isConflict = true;
			MyApplication.getInstance().logout();
			String st = getResources().getString(R.string.Logoff_notification);
			if (conflictBuilder == null)
				conflictBuilder = new AlertDialog.Builder(LoginActivity.this);
			conflictBuilder.setTitle(st);
			conflictBuilder.setMessage(R.string.connect_conflict);
			conflictBuilder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Dropping the builder means the next conflict builds a new dialog
							// instead of reusing this one.
							conflictBuilder = null;
						}
					});
			conflictBuilder.setCancelable(false);
			conflictBuilder.create().show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isConflict", isConflict);
		super.onSaveInstanceState(outState);
	}

	private void checkInstallInfo(){//检测安装信息，并上报
		// A missing key reads as true, so only a fresh install reports. The flag is committed
		// synchronously before installCount, so a failed report is never retried.
		SharedPreferences sharedPreferences = getSharedPreferences("zhixiaobang",MODE_PRIVATE);
		boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (isFirstRun)
		{
			editor.putBoolean("isFirstRun", false);
			editor.commit();
			installCount();
		}
	}
	/**
	 * Binds both inputs. Submit validates the username first, then the password, and calls
	 * submit() only when both are non-empty after trimming.
	 */
	private void viewInit() {
		setContentView(R.layout.login_activity);
		txt_username = (EditText) findViewById(R.id.txt_username);
		txt_password = (EditText) findViewById(R.id.txt_password);

		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				username = txt_username.getText().toString().trim();
				password = txt_password.getText().toString().trim();

				if (Global.isEmpty(username)) {
					// The listener is empty; these dialogs only inform and change no state.
					new MyDialog(LoginActivity.this, "系统提示",
							"请输入登录手机号", true, false,
							new MyDialog.OnCustomDialogListener() {
								@Override
								public void back(String types) {

								}
							}).show();
				} else if (Global.isEmpty(password)) {
					new MyDialog(LoginActivity.this, "系统提示",
							"请输入登录密码", true, false,
							new MyDialog.OnCustomDialogListener() {
								@Override
								public void back(String types) {

								}
							}).show();
				} else {
					submit();
				}

			}
		});
		findViewById(R.id.btn_forgetpassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The recovery page opens in the in-app web view, which reads its title and
				// address from these two extras.
				Intent intent = new Intent(LoginActivity.this,WebViewPreview.class);
				intent.putExtra("navtitle","找回登录密码");
				intent.putExtra("url","https://www.app.example/user/forgetpassword/");
				startActivity(intent);

			}
		});
	}

	/**
	 * Shows the progress dialog and posts the credentials. On a success status it fills stUser and
	 * hands over to loginHX with the dialog still showing; any other status, or a parse error,
	 * dismisses the dialog and shows a message.
	 */
	private void submit() {
		progressShow = true;

		pd = new ProgressDialog(LoginActivity.this);
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back-cancelling only hides the dialog; the request keeps running and its
				// callbacks still fire.
				progressShow = false;
			}
		});
		pd.setMessage("正在登陆服务器...");
		pd.show();

		FinalHttp fh = new FinalHttp();
		String url = "https://api.app.example"
				+ "/?m=login&a=index";
		AjaxParams params = new AjaxParams();
		params.put("username", ""+username);
		params.put("password", ""+password);

		fh.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(Object o) {
				String content = o.toString();
				try {
					JSONObject jsonObject1 = new JSONObject(content);
					// getString throws JSONException when a key is missing, so an incomplete reply
					// lands in the catch below.
					if (jsonObject1.getString("status").equals("success")) {

						// getString returns the JSON text of a nested object too, so this works
						// whether "data" arrives as an object or as a string.
						JSONObject data = new JSONObject(jsonObject1.getString("data"));
						ZxbLog.i(LoginActivity_Log,"data:>>>>>>>>登录返回用户信息>>>>>>>>" + data.optString("user_id"));
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyyMMdd");
						Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
						// Eight digits of year, month and day, stored as an int by setAddedDate.
						String str = formatter.format(curDate);
						stUser = new StUser();
						// Numeric fields arrive as strings. A non-numeric value throws
						// NumberFormatException, which the JSONException catch does not handle.
						stUser.setUserId(Integer.parseInt(data.getString("user_id")));
						stUser.setMobile(username);
						stUser.setPassword(password);
						stUser.setUsername(data.getString("username"));
						stUser.setTruename(data.getString("truename"));
						stUser.setTokey(data.getString("tokey"));
						stUser.setTeamId(Integer.parseInt(data.getString("team_id")));
						stUser.setMemberType(Integer.parseInt(data.getString("member_type")));
						stUser.setAddedDate(Integer.parseInt(str));
						stUser.setHomepage(data.getString("homepage"));
                        stUser.setHomesite(data.getString("homesite"));
                        stUser.setIsMysite(data.getString("is_mysite"));
						stUser.setIcon(data.getString("icon"));
						stUser.setYaoqingUrl(data.getString("yaoqing_url"));
						stUser.setZsUrl(data.getString("zs_url"));

						// Stored globally before the chat login, because every later step reads
						// this user.
						MyApplication.getInstance().setUser(stUser);
						loginHX();
					} else {
						// Every status other than "success" is reported as a wrong password.
						pd.dismiss();
						Global.MakeText(LoginActivity.this,
								"密码不正确!");
					}
				} catch (JSONException e) {
					pd.dismiss();
					Global.MakeText(LoginActivity.this, "登陆失败，请重新登录!");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				pd.dismiss();
				Global.MakeText(LoginActivity.this, "请检查网络链接状态!");
			}
		});
	}
    //登录环信
	private void loginHX(){
		// The chat account name is "a" plus the numeric user id, so user 42 becomes "a42". The
		// password is fixed rather than taken from the form.
		EMClient.getInstance().login("a" + stUser.getUserId(),"123456",new EMCallBack() {
			@Override
			public void onSuccess() {
				Log.d(TAG, "login: onSuccess");

				// Checked because the user may already have cancelled the dialog.
				if (pd.isShowing()) {
					pd.dismiss();
				}
				// ** 第一次登录或者之前logout后再登录，加载所有本地群和回话
				EMClient.getInstance().groupManager().loadAllGroups();
				EMClient.getInstance().chatManager().loadAllConversations();

				// The profile fetch is asynchronous and does not delay loading the friend list.
				DemoHelper.getInstance().getUserProfileManager().asyncGetCurrentUserInfo();
				MyApplication.getInstance().setUserName(
						stUser.getUsername());
				//登陆成功，读取好友列表
				readFrineds();

			}

			@Override
			public void onProgress(int progress, String status) {
				Log.d(TAG, "login: onProgress");
			}

			@Override
			public void onError(final int code, final String message) {
				Log.d(TAG, "login: onError: " + code);
				// The error path posts to the UI thread before touching the dialog or showing a
				// toast.
				runOnUiThread(new Runnable() {
					public void run() {
						pd.dismiss();
						Toast.makeText(getApplicationContext(),
								"登陆失败！",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	/**
	 * Requests the first page of team members for this user. Every outcome, including network
	 * failure, a non-success status and a parse error, ends in enter(), so a missing friend list
	 * never blocks entry.
	 */
	private void readFrineds(){
		FinalHttp fh = new FinalHttp();
		String url = "https://api.app.example"
				+ "/?m=team&a=user_list&p=1";
		AjaxParams params = new AjaxParams();
		params.put("team_id", ""+stUser.getTeamId());
		params.put("user_id", ""+stUser.getUserId());
		params.put("tokey", stUser.getTokey());
		params.put("keywords", "");
		params.put("parent_id", ""+stUser.getUserId());

		fh.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(Object o) {
				String content=o.toString();
				try {
					final JSONObject jsonObject1 = new JSONObject(content);
					if (jsonObject1.getString("status").equals("success")) {
						// The DAO and list are fields because the background thread below reads
						// them after this callback returns.
						friendDao=new FriendDao(LoginActivity.this);

						JSONArray data =new JSONArray(jsonObject1.getString("data"));
						int n=data.length();
						friends=new ArrayList<>();
						for(int i=0;i<n;i++){
							JSONObject jsonObject=data.getJSONObject(i);
							Friend friend=new Friend();
							// Integer.valueOf throws NumberFormatException on a non-numeric id,
							// and the JSONException catch does not handle it.
							friend.setUserId(Integer.valueOf(jsonObject.getString("user_id")));
							friend.setTrueName(jsonObject.getString("truename"));
							friend.setIcon(jsonObject.getString("icon"));
							friend.setBbsIntro(jsonObject.getString("bbs_intro"));
							friend.setProvince(jsonObject.getString("province"));
							friend.setCity(jsonObject.getString("city"));
							friend.setMemberNum(jsonObject.getString("member_num"));
							friend.setAddedDate(jsonObject.getString("added_date"));
							friend.setsex(jsonObject.getString("sex"));
							friend.setMemberType(jsonObject.getString("member_type"));
							friend.setPersonLevel(jsonObject.getString("person_level"));
							friend.setUserName(jsonObject.getString("username"));
							friend.setIsMySite(jsonObject.getString("is_mysite"));
							friend.setMobile(jsonObject.getString("mobile"));

							friends.add(friend);

						}
						//会员数据库操作放到线程中
						if(friends.size()!=0) {
							// The insert runs off the UI thread and enter() is called right after
							// start(), so the main screen can open before the rows are written.
							new Thread(new Runnable() {
								public void run() {
									friendDao.InsertFriendListIntoDb(friends);

								}
							}).start();
						}

					    enter();
					} else {
						enter();
					}
				} catch (JSONException e) {
					e.printStackTrace();
                    enter();


				}

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				enter();
			}
		});
	}
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP plus finish() removes the login screen from the back stack, so Back
	 * from the main screen does not return here.
	 */
	private  void enter(){
		Intent mainIntent = new Intent(LoginActivity.this, MainTabActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);
		finish();
	}
	/**
	 * Asks the server to register the chat account under the same "a"+id name and retries loginHX
	 * on success. It depends on stUser already being filled by submit.
	 */
	private void regEmchat() {
		FinalHttp fh = new FinalHttp();
		String url = "https://api.app.example"
				+ "/?m=team&a=reg_emchat";
		AjaxParams params = new AjaxParams();

		params.put("username","a" + stUser.getUserId());

		fh.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object o) {
				String content=o.toString();
				try {
					JSONObject jsonObject1 = new JSONObject(content);
					if (jsonObject1.getString("status").equals("success")) {

						loginHX();
					} else {
						Global.MakeText(LoginActivity.this, jsonObject1.getString("msg"));
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Global.MakeText(LoginActivity.this, "网络异常，请检查设备");
			}
		});
	}
	/**
	 * Reads the first line of /proc/meminfo. For example "MemTotal:  2048000 kB" splits on
	 * whitespace into three tokens; token 1 is in kB and is multiplied by 1024 to get bytes, which
	 * Formatter renders as a size string. If reading fails the value stays 0.
	 */
	private String getTotalMemory() {
		String str1 = "/proc/meminfo";// 系统内存信息文件
		String str2;
		String[] arrayOfString;
		long initial_memory = 0;

		try {
			FileReader localFileReader = new FileReader(str1);
			BufferedReader localBufferedReader = new BufferedReader(
					localFileReader, 8192);
			str2 = localBufferedReader.readLine();// 读取meminfo第一行，系统总内存大小
			arrayOfString = str2.split("\\s+");
			initial_memory = Integer.valueOf(arrayOfString[1]).intValue() * 1024;// 获得系统总内存，单位是KB，乘以1024转换为Byte
			localBufferedReader.close();

		} catch (IOException e) {
		}
		return Formatter.formatFileSize(getBaseContext(), initial_memory);
	}


	/**
	 * Sends the nine device values by fixed index. A success reply is ignored; a failure only
	 * shows a toast.
	 */
	private void installCount(){
		FinalHttp fh = new FinalHttp();
		String url = "https://api.app.example"
				+ "/?m=index&a=install_count";
		AjaxParams params = new AjaxParams();
		// These indexes must stay in step with the slot order in getMobileInfo.
		String[] info=getMobileInfo();
		params.put("submit",  "yes"
				);
		params.put("memory", info[0]);
		params.put("mtype", info[1]);
		params.put("mtyb", info[2]);
		params.put("numer", info[3]);
		params.put("screen_width", info[4]);
		params.put("screen_heigh", info[5]);
		params.put("imei", info[6]);
		params.put("imsi", info[7]);
		params.put("version_sdk", info[8]);



		fh.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object o) {

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Global.MakeText(LoginActivity.this, "网络异常，请检查设备");
			}
		});
	}
	/**
	 * Collects screen size, telephony identifiers, model, brand, phone number, total memory and
	 * SDK level into a nine-slot array. The TelephonyManager calls need READ_PHONE_STATE, and
	 * getLine1Number may return null on some devices.
	 */
	private String[] getMobileInfo() {




		DisplayMetrics dm = Global.getDisplayMetrics(this);
		int screenWidth = dm.widthPixels;// 当前分辨率-宽度
		int screenHeigh = dm.heightPixels;// 当前分辨率-高度
		TelephonyManager mTm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);



		// 获取手机唯一IMEI(需要Android.permission.READ_PHONE_STATE)
		String imei = mTm.getDeviceId();

		// 获取用户唯一IMSI(需要Android.permission.READ_PHONE_STATE)
		String imsi = mTm.getSubscriberId();

		// 手机型号
		String mtype = android.os.Build.MODEL;

		// 手机品牌
		String mtyb = android.os.Build.BRAND;

		// 手机号码(有的可得，有的不可得)
		String numer = mTm.getLine1Number();
		// Slots: 0 memory, 1 model, 2 brand, 3 number, 4 width, 5 height, 6 IMEI, 7 IMSI, 8 SDK
		// level.
		String[] info= new String[9];
		info[0]=getTotalMemory();// 获得内存信息
		info[1]=mtype;
		info[2]=mtyb;
		info[3]=numer;
		info[4]=""+screenWidth;
		info[5]=""+screenHeigh;
		info[6]=imei;
		info[7]=imsi;

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;


		info[8]=""+currentapiVersion;

		return   info;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back calls exit(). The method returns true for every key, so no key event reaches the
		// default activity handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		}

		return true;
	}

}
