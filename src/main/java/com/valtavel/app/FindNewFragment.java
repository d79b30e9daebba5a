/*
 * Shows a "find" web page inside a tab fragment, addressed by a URL that carries the current
 * user's id. Once the activity exists, onActivityCreated wires the title bar (the avatar opens
 * MeActivity, the share button opens a popup menu), sets up the WebView and loads the page. Links
 * tapped inside the page go through openUrl, which hands mailto, geo, tel, sms and mqqwpa links to
 * outside apps and loads the rest in place behind a progress bar. The lifecycle callbacks pause
 * and resume the WebView and retry the last failed URL. The share menu reads the WebView's current
 * URL, title and a snapshot when an item is tapped.
 */
package com.valtavel.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtavel.image.CircleImageView;
import com.valtavel.image.ImageLoader;
import com.valtavel.layout.TopRightMenuAdapter;
import com.valtavel.me.MeActivity;
import com.valtavel.share.ShareInfo;
import com.valtavel.share.ShareManager;
import com.valtavel.sqlite.StUser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindNewFragment extends Fragment {

	private ImageLoader imageLoader;
	private ProgressBar progressbar;
	private WebView webView;
	private String url;
	MainTabActivity activity;
	private StUser stUser = null;
	private String currentContent;

	private ListView listViewMenu;
	private CircleImageView navImgUser;
	private Button navBtnShare;
	private TopRightMenuAdapter topRightMenuAdapter;
	/** 加载状态， 是否完成 */
	private boolean isComplete;
	/**
	 * An empty string means no retry is pending; onReceivedError stores only the latest failing
	 * URL, and onResume reloads it and clears it.
	 */
	private String failingUrls="";

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.find_new_main, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The user is dereferenced right away, so it must be non-null before this fragment's
		// activity is created.
		stUser = MyApplication.getInstance().getUser_2();

		url = "https://api.app.example/?m=find&a=index&user_id=" + stUser.getUserId();

		activity = (MainTabActivity) getActivity();
		imageLoader = new ImageLoader(activity);

		((TextView) getView().findViewById(R.id.navTitle)).setText("发现");
		getView().findViewById(R.id.navBtnBack).setVisibility(View.GONE);
		
		navImgUser = (CircleImageView) getView().findViewById(R.id.navImgUser);
    	navImgUser.setVisibility(View.VISIBLE);
   		navImgUser.setOnClickListener(new OnClickListener() {
   			@Override
   			public void onClick(View v) {
   				MainTabActivity activity = (MainTabActivity) getActivity();
  				Intent intent = new Intent(activity, MeActivity.class);
  				startActivity(intent);
   			}
   		});

   		navBtnShare = (Button) getView().findViewById(R.id.navBtnShare);
		
		// This must be set before any menu tap, because the item listener calls it directly.
		mShareManager = new ShareManager(activity);

		// Each entry is a map with "types", "title" and "img"; the item listener dispatches on
		// "types" alone.
		List<Map<String, Object>> listData = getTopRightMenuData();
		topRightMenuAdapter = new TopRightMenuAdapter(activity, listData);
		navBtnShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// A new popup and list are inflated on every tap, so the listener is bound again
				// each time, while one adapter is shared.
				View mPopView = LayoutInflater.from(activity).inflate(
						R.layout.top_right_menu, null);

				listViewMenu = (ListView) mPopView.findViewById(R.id.listViewMenu);
				listViewMenu.setAdapter(topRightMenuAdapter);
				
				DisplayMetrics metric = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
				
				// The popup is half the screen wide; for example, 1080 px gives 540 px.
				final PopupWindow mPopupWindow = new PopupWindow(mPopView, (metric.widthPixels / 2), LayoutParams.WRAP_CONTENT);
				
				mPopupWindow.setFocusable(true);
				// A background drawable is set so that, with outside touch on, tapping outside
				// dismisses the popup on older platform versions.
				mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
				mPopupWindow.setOutsideTouchable(true);

				View view = getView().findViewById(R.id.navBtnShare);

				// showAsDropDown是相对于某个View的某个边界位置
				mPopupWindow.showAsDropDown(view);

				listViewMenu
						.setOnItemClickListener(new OnItemClickListener() {
							public void onItemClick(
									AdapterView<?> parent, View view,
									int position, long id) {

								Map<String, Object> map = (Map<String, Object>) parent.getAdapter().getItem(position);
								String types = (String) map.get("types");

								String mUrl;
								// The link shared is the page shown at tap time, not the starting
								// URL, with "&is_share=1" appended.
								mUrl = webView.getUrl();
								mUrl += "&is_share=1";
								
								String mContent = webView.getTitle();
								// A null or empty page title falls back to a fixed text.
								if (mContent == null || mContent.equals("")) {
									mContent = "直销，更多好玩的在这里！";
								}
								
								String currentTitle = activity.getResources().getString(R.string.app_name);
								ShareInfo shareInfo = new ShareInfo();
								shareInfo.setTitle(currentTitle);
								shareInfo.setContent(mContent);
								// The image comes from the WebView's drawing cache, rebuilt by
								// captureWebView.
								shareInfo.setImageBitmap(captureWebView());
								shareInfo.setUrl(mUrl);
								
								// A "types" value not matched below does nothing.
								if (types.equals("web")) {
									
									Uri uri = Uri.parse(mUrl);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								    startActivity(intent);
									
								}else if(types.equals("qq")){
									
									mShareManager.shareToQQ(shareInfo);
									
								}else if(types.equals("weixin")){

									mShareManager.shareToWeiXin(shareInfo);
									
								}else if(types.equals("weixingroup")){

									mShareManager.shareToWeiXinCircle(shareInfo);
									
								}else if(types.equals("tweibo")){

									mShareManager.shareToTencentWeibo(shareInfo);
									
								}else if(types.equals("weibo")){

									mShareManager.shareToSinaWeibo(shareInfo);
									
								}else if(types.equals("email")){
									
									
									// ACTION_SENDTO with a bare mailto URI limits the choice to
									// email apps; the body is the content, a space and the link.
									Intent i = new Intent(Intent.ACTION_SENDTO);
									i.setData(Uri.parse("mailto:"));
								    i.putExtra(Intent.EXTRA_SUBJECT, currentTitle);
								    i.putExtra(Intent.EXTRA_TEXT, mContent + " " + mUrl);
									startActivity(i);

									
								}

							}
						});
			}
		});

		progressbar = (ProgressBar) getView().findViewById(R.id.progressbar);
		webView = (WebView) getView().findViewById(R.id.webview);
		final WebSettings mWebSettings = webView.getSettings();
		mWebSettings.getUserAgentString();
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setUseWideViewPort(true);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setPluginState(PluginState.ON);
		// The drawing cache must be on, or captureWebView would have no bitmap to return.
		webView.setDrawingCacheEnabled(true);
		mWebSettings.setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load fetch from the network.
		mWebSettings
				.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		// On API 17 and up, local_obj is registered for the script run in onPageFinished. On API
		// 11 to 16 it is not registered, and the three named built-in interfaces are removed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
			webView.removeJavascriptInterface("accessibility");
			webView.removeJavascriptInterface("accessibilityTraversal");
		}
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {

			// Returning true stops the WebView from loading the link itself; openUrl decides and
			// also resets the progress bar.
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {

				openUrl(url);

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// After each page load, this passes the content of the element with id
				// "description" to showSource.
				view.loadUrl("javascript:window.local_obj.showSource(document.getElementById('description').content);");
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The URL is kept for one retry in onResume.
				failingUrls = failingUrl;
				
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view,
					int newProgress) {
				// The secondary bar runs five points ahead, so 40 shows 45. At 100 the bar hides
				// and isComplete is set; openUrl clears it again.
				progressbar.setProgress(newProgress);
				progressbar.setSecondaryProgress(newProgress + 5);
				if (newProgress == 100) {
					isComplete = true;
					progressbar.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);

			}
		});

		openUrl(url);
	}

	/**
	 * 开启网页
	 */
	private void openUrl(String _url) {
		// The prefix match is case-sensitive, so "TEL:" would load in the WebView.
		if (_url.startsWith("mailto:") || _url.startsWith("geo:")
				|| _url.startsWith("tel:") 
				|| _url.startsWith("sms:")
				|| _url.startsWith("mqqwpa:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
			startActivity(intent);
		} else {
			isComplete = false;
			progressbar.setVisibility(View.VISIBLE);
			try {
				// An exception here is only printed, and the progress bar stays visible.
				webView.loadUrl(_url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onResume() {
		super.onResume();

		// The user is read again on each resume, so the avatar shows the stored icon as it is now.
		stUser = MyApplication.getInstance().getUser_2();

		imageLoader.DisplayImage(stUser.getIcon(), navImgUser);

		// resumeTimers and pauseTimers act on every WebView in the process, not only this one.
		webView.resumeTimers();
		// 恢复pauseTimers状态
		callHiddenWebViewMethod("onResume");
		// A failed load is retried only once, on the next resume.
		if (!failingUrls.equals("")) {
			openUrl(failingUrls);
			failingUrls = "";
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onPause() {
		super.onPause();

		// 暂停所有webview
		webView.pauseTimers();
		// When the activity is finishing, a blank page is loaded so the old page stops running.
		if (activity.isFinishing())
			webView.loadUrl("about:blank");
		callHiddenWebViewMethod("onPause");
	}

	/**
	 * 通过反射调用WebView的同名无参方法
	 */
	private void callHiddenWebViewMethod(String name) {
		// Looks up a public no-argument WebView method by name and calls it. Lookup or call
		// failures are logged with the method name as the tag and never rethrown, and a null
		// WebView is skipped.
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) { // No such method.
				Log.i("No such method: " + name, e.toString());
			} catch (IllegalAccessException e) { // Illegal Access.
				Log.i("Illegal Access: " + name, e.toString());
			} catch (InvocationTargetException e) { // invoke throw an
													// exception.
				Log.d("Invocation Target Exception: " + name, e.toString());
			}
		}
	}

	class InJavaScriptLocalObj {
		@JavascriptInterface
		public void showSource(String html) {
		}

		public void copy(String copyText) {
		}
	}

	/**
	 * 后退
	 */
	public boolean goback() {
		// Returns false after stepping back in the WebView history and true when there is no
		// history, so the caller can handle the back press itself.
		boolean isreturn = true;
		if (webView.canGoBack()) {
			webView.goBack();// 返回上一页面
			isreturn = false;
		}
		return isreturn;
	}

	/**
	 * 刷新
	 */
	public void refresh() {

	}


	private ShareManager mShareManager;

	/**
	 * set top right menu data
	 */
	private List<Map<String, Object>> getTopRightMenuData() {
		// The seven entries appear in the menu in the order they are added.
		List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

		Map<String, Object> mapWeixin = new HashMap<String, Object>();
		mapWeixin.put("types", "weixin");
		mapWeixin.put("title", "分享给微信好友");
		mapWeixin.put("img", R.drawable.share_weixin);
		listData.add(mapWeixin);

		Map<String, Object> mapQQ = new HashMap<String, Object>();
		mapQQ.put("types", "qq");
		mapQQ.put("title", "分享给QQ好友");
		mapQQ.put("img", R.drawable.share_qq);
		listData.add(mapQQ);

		Map<String, Object> mapWeixinGroup = new HashMap<String, Object>();
		mapWeixinGroup.put("types", "weixingroup");
		mapWeixinGroup.put("title", "分享到微信朋友圈");
		mapWeixinGroup.put("img", R.drawable.share_py);
		listData.add(mapWeixinGroup);

		Map<String, Object> tQQ = new HashMap<String, Object>();
		tQQ.put("types", "tweibo");
		tQQ.put("title", "分享到腾讯微博");
		tQQ.put("img", R.drawable.share_t_weibo);
		listData.add(tQQ);

		Map<String, Object> sina = new HashMap<String, Object>();
		sina.put("types", "weibo");
		sina.put("title", "分享到新浪微博");
		sina.put("img", R.drawable.share_weibo);
		listData.add(sina);

		Map<String, Object> web = new HashMap<String, Object>();
		web.put("types", "web");
		web.put("title", "在浏览器打开");
		web.put("img", R.drawable.share_www);
		listData.add(web);

		Map<String, Object> email = new HashMap<String, Object>();
		email.put("types", "email");
		email.put("title", "发送邮件");
		email.put("img", R.drawable.share_email);
		listData.add(email);

		return listData;
	}

	/**
	 * 截屏，创建图像
	 */
	private Bitmap captureWebView() {
		// The old cache is destroyed first so getDrawingCache builds a new bitmap of what is on
		// screen now, not a stale one.
		webView.destroyDrawingCache();
		return webView.getDrawingCache();
	}
}
