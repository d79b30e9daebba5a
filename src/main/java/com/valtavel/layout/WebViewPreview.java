/*
 * Activity that loads the page in the "url" extra, titled with the "navtitle" extra. Its back
 * button closes it and its share button is hidden.
 */
package com.valtavel.layout;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.R;

/**
 * Shows the page of the extra "url" under the title of the extra "navtitle".
 */
public class WebViewPreview extends BaseActivity {
	/**
	 * Protected so that subclasses can load another page into it after onCreate.
	 */
	protected WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_preview);
		((TextView) findViewById(R.id.navTitle)).setText(getIntent().getStringExtra("navtitle"));
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.navBtnShare).setVisibility(View.INVISIBLE);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links loading inside this view rather than in
		// another app.
		webView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
