/*
 * Downloads a new APK to external storage and installs it, showing progress in a custom
 * notification. onStartCommand starts the download once, records a traffic baseline and schedules
 * a timer that samples received bytes every two seconds. The download callbacks and the timer
 * thread only post messages to mHandler. The handler updates the shared percent, message and speed
 * fields and redraws the single notification through sendNotification. On success the notification
 * is cancelled, the package installer is opened on the downloaded file and the service stops; on
 * failure it just stops.
 */
package com.valtavel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valtavel.afinal.FinalHttp;
import com.valtavel.afinal.http.AjaxCallBack;
import com.valtavel.app.R;
import com.valtavel.tools.Global;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @desc 软件版本更新服务。
 */
public class UpdateVersionService extends Service {

	public static final String TAG = "UpdateVersionService";
	public static final int NOTIFICATION_ID = 9999;
	/**
	 * Resolved once at class load; for an APKNAME of "app" the file is <external
	 * storage>/app/app.apk, and download() creates the folder if it is missing.
	 */
	public static final String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Global.APKNAME + "/";
	public static final String downloadFile = downloadPath + Global.APKNAME + ".apk";
	/**
	 * Baseline for the next speed sample, in KB and milliseconds; set in onStartCommand and moved
	 * forward by every showNetSpeed call.
	 */
	private long lastTotalRxBytes = 0;
	private long lastTimeStamp = 0;
	private int percent;
	/**
	 * Set on the first start that has a URL and never cleared, so later start commands neither
	 * begin a second download nor schedule the single TimerTask again.
	 */
	private boolean mIsBegin = false;
	private String mNotificationTitle = "新版本";
	private String mNotificationSpeed = "0kb/s";
	public static final int MSG_ID_DOWNLOAD_SPEED = 100;
	public static final int MSG_ID_DOWNLOAD_START = 1;
	public static final int MSG_ID_DOWNLOAD_PROCESS = 2;
	public static final int MSG_ID_DOWNLOAD_FAILURE = 3;
	public static final int MSG_ID_DOWNLOAD_SUCCESS = 4;

	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			showNetSpeed();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		task.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated like a missing URL, so the service stops at once.
		String downUrl = intent == null ? null : intent.getStringExtra("down_url");
		String version = intent == null ? null : intent.getStringExtra("version");
		mNotificationTitle = "更新版本:v" + version;
		if (TextUtils.isEmpty(downUrl)) {
			stopSelf();
			return START_STICKY_COMPATIBILITY;
		}
		if (!mIsBegin) {
			mIsBegin = true;
			download(downUrl);
			lastTotalRxBytes = getTotalRxBytes();
			lastTimeStamp = System.currentTimeMillis();
			// First sample after one second, then every two seconds, on the Timer's own thread.
			new Timer().schedule(task, 1000, 2000);
			return super.onStartCommand(intent, flags, startId);
		} else
			return START_STICKY_COMPATIBILITY;
	}

	private void showNetSpeed() {
		long nowTotalRxBytes = getTotalRxBytes();
		long nowTimeStamp = System.currentTimeMillis();
		// Per-second rate from the KB delta: 1000 KB then 1600 KB after 2000 ms gives
		// 600*1000/2000 = 300, shown as "300 kb/s".
		long speed = ((nowTotalRxBytes - lastTotalRxBytes) * 1000 / (nowTimeStamp - lastTimeStamp));// 毫秒转换
		lastTimeStamp = nowTimeStamp;
		lastTotalRxBytes = nowTotalRxBytes;

		// The timer thread must not touch views, so the text is handed to mHandler.
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_ID_DOWNLOAD_SPEED;
		msg.obj = String.valueOf(speed) + " kb/s";
		mHandler.sendMessage(msg);
	}

	/**
	 * 獲取總接收流量
	 * 
	 * @return long 總接收流量 單位:kb
	 */
	private long getTotalRxBytes() {
		// Yields 0 when the per-UID counter is unsupported; otherwise the device-wide received
		// total divided by 1024.
		return TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);// 转为KB
	}

	// ///////////////////////////////////////
	//
	// 下载
	//
	/**
	 * @desc 下载，回调函数完成软件安装。
	 * @param url
	 *            下载地址
	 * @return void.
	 */
	private void download(String url) {
		File pathFile = new File(downloadPath);
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}
		FinalHttp fh = new FinalHttp();
		fh.download(url, downloadFile, false, new AjaxCallBack() {

			@Override
			public void onStart() {
				mHandler.sendEmptyMessage(MSG_ID_DOWNLOAD_START);
			}

			@Override
			public void onLoading(long count, long current) {
				// Whole-number percent for the progress bar: 500000 of 2000000 bytes is 25.0, sent
				// as arg1 = 25.
				double percent = ((current * 1.00) / (count * 1.00)) * 100;
				Message msg = new Message();
				msg.what = MSG_ID_DOWNLOAD_PROCESS;
				msg.arg1 = (int) percent;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				mHandler.sendEmptyMessage(MSG_ID_DOWNLOAD_SUCCESS);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				mHandler.sendEmptyMessage(MSG_ID_DOWNLOAD_FAILURE);
			}
		});
	}

	private String message = "开始";
	/**
	 * handle
	 */
	private Handler mHandler = new Handler() {

		// The no-argument Handler binds to the Looper of the thread that created the service, so
		// every notification and Toast call runs there.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case MSG_ID_DOWNLOAD_SPEED:// 传送网速信息到通知栏
				mNotificationSpeed = msg.obj.toString();
				sendNotification();
				break;
			case MSG_ID_DOWNLOAD_START:
				Toast.makeText(UpdateVersionService.this, "开始更新", Toast.LENGTH_SHORT).show();
				percent = 0;
				sendNotification();
				break;
			case MSG_ID_DOWNLOAD_PROCESS:
				percent = msg.arg1;
				message = "下载中 " + percent + "%";
				sendNotification();
				break;
			case MSG_ID_DOWNLOAD_FAILURE:
				stopSelf();
				break;
			case MSG_ID_DOWNLOAD_SUCCESS:
				cancelNotification();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Opens the installer on the file just written; FLAG_ACTIVITY_NEW_TASK is required
				// because a Service has no activity task to start it in.
				intent.setDataAndType(Uri.fromFile(new File(downloadFile)), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				stopSelf();
				break;

			default:
				break;
			}
		}

		;
	};

	/**
	 * Rebuilds the whole notification from the current message, title, speed and percent fields;
	 * posting under the fixed NOTIFICATION_ID replaces the previous one instead of adding another.
	 */
	public void sendNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// 这里面的布局文件是自定义的布局
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.view_version_update);

		// 描述
		views.setTextViewText(R.id.view_version_update_info_tv, message);
		// 标题
		views.setTextViewText(R.id.view_version_update_title_tv, mNotificationTitle);
		// 传送速度
		views.setTextViewText(R.id.version_update_title_tv_speed, mNotificationSpeed);

		// 进度条(前一个参数是进度总长度100,后一个是当前进度)
		views.setProgressBar(R.id.view_version_update_progress_bar, 100, percent, false);
		// 创建通知实例
		Notification notification = new Notification();
		notification.icon = R.drawable.icon;// 通知的图标
		notification.tickerText = "正在更新...";// 通知出现在手机顶端的内容
		notification.when = System.currentTimeMillis();// 设置时间
		notification.contentView = views;// 在通知栏内部显示
		notification.number = 1;

		// 点击通知后自动清除
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// NOTIFICATION_ID 是固定的通知ID
		// 注意：NOTIFICATION_ID 值一样的时候，只有最新的一个通知可以显示出来，如果ID不同，可以有多个通知显示在通知栏上。
		manager.notify(NOTIFICATION_ID, notification);
	}

	public void cancelNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_ID);
	}
}
