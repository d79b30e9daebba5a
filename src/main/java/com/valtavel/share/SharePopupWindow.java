/*
 * Bottom popup offering share targets for one title, content, URL and icon. The constructor
 * creates a ShareManager and starts a background ImagePath load of the icon, whose callback stores
 * the bitmap in thumb. It also wires every button to the same click listener. A click builds a
 * ShareInfo from the stored fields and hands it to the matching ShareManager method, or opens a
 * mail app, then dismisses. The host Activity must forward its onActivityResult here for
 * authorizations to complete.
 */
package com.valtavel.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.valtavel.app.R;
import com.valtavel.image.ImagePath;

import java.io.ByteArrayOutputStream;

/*
 * 分享对话框
 */
public class SharePopupWindow extends PopupWindow {
	private String title, content, url, icon;
	/**
	 * Written by the image loader's thread and read on clicks; until it arrives, shares use the
	 * icon resource instead.
	 */
	private Bitmap thumb = null;
	private Activity context;
	private ShareManager mShareManager;
	ImagePath imagePath;
	private View mMenuView;

	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			if (thumb != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.toByteArray();
			}
			ShareInfo shareInfo = new ShareInfo();
			shareInfo.setTitle(title);
			shareInfo.setContent(content);
			shareInfo.setUrl(url);
			// Falls back to the R.drawable.icon resource so every platform's content gets an
			// image.
			shareInfo.setImageBitmap(thumb != null ? thumb : BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
			if (null != mShareManager) {
				switch (v.getId()) {
				case R.id.btn_cancel:
					dismiss();
					break;
				case R.id.btn_weixin:
					mShareManager.shareToWeiXin(shareInfo);
					dismiss();
					break;
				case R.id.btn_qq:
					mShareManager.shareToQQ(shareInfo);
					dismiss();
					break;
				case R.id.btn_weixinpy:
					mShareManager.shareToWeiXinCircle(shareInfo);
					dismiss();
					break;
				case R.id.btn_txwb:
					mShareManager.shareToTencentWeibo(shareInfo);
					dismiss();
					break;
				case R.id.btn_weibo:
					mShareManager.shareToSinaWeibo(shareInfo);
					dismiss();
					break;
				case R.id.btn_email:
					// ACTION_SENDTO with a bare mailto: URI limits the choice to email apps; the
					// body is the content and the URL separated by a space.
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("mailto:"));
					intent.putExtra(Intent.EXTRA_SUBJECT, title);
					intent.putExtra(Intent.EXTRA_TEXT, content + " " + url);
					context.startActivity(intent);
					dismiss();
					break;
				}
			}
		}

	};

	public SharePopupWindow(Activity context, String title, String content, String url, String icon) {
		super(context);
		this.title = title;
		this.content = content;
		this.url = url;
		this.icon = icon;
		this.context = context;
		this.mShareManager = new ShareManager(context);
		// The callback's path argument is ignored; only the bitmap is kept.
		imagePath = new ImagePath(context, icon, new ImagePath.OnCustomCallListener() {
			@Override
			public void back(String fullpath, Bitmap bitmap) {
				thumb = bitmap;
			}
		});
		// Loading runs off the UI thread, so the constructor returns before the icon is fetched.
		new Thread(imagePath).start();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.share_view_menu, null);
		// 按钮点击事件
		mMenuView.findViewById(R.id.btn_cancel).setOnClickListener(itemsOnClick);
		// 按钮点击事件
		mMenuView.findViewById(R.id.btn_qq).setOnClickListener(itemsOnClick);
		// 按钮点击事件
		mMenuView.findViewById(R.id.btn_weixin).setOnClickListener(itemsOnClick);
		// 按钮点击事件
		mMenuView.findViewById(R.id.btn_weixinpy).setOnClickListener(itemsOnClick);
		// 按钮点击事件
		mMenuView.findViewById(R.id.btn_txwb).setOnClickListener(itemsOnClick);
		// 按钮点击事件
		mMenuView.findViewById(R.id.btn_weibo).setOnClickListener(itemsOnClick);
		// 按钮点击事件
		mMenuView.findViewById(R.id.btn_email).setOnClickListener(itemsOnClick);

		// 设置SharePopupWindow的View
		this.setContentView(mMenuView);
		// 设置SharePopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置SharePopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置SharePopupWindow弹出窗体可获得焦点
		this.setFocusable(true);
		// 设置SharePopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		new ColorDrawable(0xb0666666);

		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xa0000000, 0xd2000000 });
		 
		this.setBackgroundDrawable(gradientDrawable);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// Touch y is in mMenuView coordinates, so a release above the top of pop_layout (y
				// 80 with a top of 200) lies outside the panel and dismisses the popup.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Every touch that reaches this listener is consumed, including those inside the
				// panel.
				return true;
			}
		});

	}

	/**
	 * Passes authorization results to ShareManager, which routes them by request code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (null != mShareManager) {
			mShareManager.onActivityResult(requestCode, resultCode, data);
		}
	}

}
