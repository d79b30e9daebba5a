/*
 * Shows the user's name, icon and a QR code for the card URL passed in the "wmp_url" extra. The
 * user's icon is fetched by ImagePath on a background thread. Its callback stores the bitmap and
 * posts runnableUi to a Handler created on the main thread, which builds the QR image. When a
 * bitmap arrived, Global.cretaeBitmap combines the URL with it; otherwise a plain 400 by 400 code
 * is made. Tapping the info text opens the card URL in WebViewPreview.
 */
package com.valtavel.wmp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.image.ImagePath;
import com.valtavel.layout.WebViewPreview;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微名片二维码
 */
public class WmpQrcodeActivity extends BaseActivity {

	private StUser stUser = null;
	private String wmpUrl = "";
	/**
	 * Created in onCreate on the main thread, so runnableUi, posted from the loader thread, runs
	 * on the UI thread where the ImageView may be changed.
	 */
	private Handler handler = null;
	/**
	 * Written by the background callback and read by runnableUi; null means no icon bitmap was
	 * delivered.
	 */
	private Bitmap imgBitmap = null;
	ImagePath imagePath ;
	private ImageLoader imageLoader;
	ImageView img_qrcode;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wmp_activity_qrcode);
		stUser = MyApplication.getInstance().getUser_2();
		
		Intent it = getIntent();
		// The extra is set by WmpActivity from its server reply; the QR code encodes this value.
		wmpUrl = it.getStringExtra("wmp_url");
		
		// The handler must exist before the loader thread starts, because the callback posts
		// through it.
		handler = new Handler();
		
		((TextView) findViewById(R.id.navTitle)).setText("微名片二维码");
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		//隐藏
		findViewById(R.id.navBtnShare).setVisibility(View.INVISIBLE);
		
		TextView txt_info = (TextView) findViewById(R.id.txt_info);
		txt_info.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(WmpQrcodeActivity.this, WebViewPreview.class);
				it.putExtra("navtitle", stUser.getTruename()+"的微名片");
				it.putExtra("url", wmpUrl);
				startActivity(it);
			}		
		});
		
		TextView txt_truename = (TextView) findViewById(R.id.txt_truename);
		txt_truename.setText(stUser.getTruename());
		
		ImageView img_icon = (ImageView) findViewById(R.id.img_icon);
		imageLoader = new ImageLoader(this);
		imageLoader.DisplayImage(stUser.getIcon(), img_icon);
		
		img_qrcode = (ImageView) findViewById(R.id.img_qrcode);
		// ImagePath runs as a Runnable here; it is given the icon path and a callback that hands
		// back the file path and the bitmap.
		imagePath = new ImagePath(this, stUser.getIcon(), new ImagePath.OnCustomCallListener() {
			@Override
			public void back(String fullpath, Bitmap bitmap) {
				imgBitmap = bitmap;				
				// The callback runs on the loader thread, so the view update is handed to the main
				// thread.
				handler.post(runnableUi);
			}			
		});
	

		//启动子线程处理耗时耗资源的操作
    	  new Thread(imagePath).start();
		
	}
	
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			Bitmap bp = null;
			if (imgBitmap != null) {
				// With an icon bitmap available, the code image is built from the URL together
				// with that bitmap.
				bp = Global.cretaeBitmap(wmpUrl, imgBitmap);
			} else {
				// Fallback when the icon bitmap is null: a 400 by 400 code for the URL alone.
				bp = Global.Create2DCode(wmpUrl, 400, 400);
			}
			img_qrcode.setImageBitmap(bp);
		}	
	};
	
	/**
	 * 加载数据
	 */
	public void readData() {
		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this,2);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {			
			@Override
			public void onComplete(JSONObject result) {
				if (result != null && result.length() > 0) {
					try {
						if (result.getString("status").equals("success")) {
							JSONObject data = new JSONObject(result.getString("data"));
							wmpUrl = data.getString("url");
							
						} else {
							Global.MakeText(WmpQrcodeActivity.this, result.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Global.MakeText(WmpQrcodeActivity.this, "网络异常，请联系管理员!");
				}
			}
		});
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", ""+stUser.getTeamId()));
		params.add(new BasicNameValuePair("user_id", ""+stUser.getUserId()));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		progressTaskHttpPost.setParams(params);
		progressTaskHttpPost.execute(new String[]{"https://api.app.example/?m=mp&a=create"});
		
	}
	
}
