/*
 * Shows a fixed page with two buttons. The first opens WebViewPreview with a URL and a name-based
 * title taken from the launching intent. The second opens the template screen.
 */
package com.valtavel.tuiguang;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.layout.WebViewPreview;
import com.valtavel.sqlite.StUser;

/**
 * 名称 TuiGuangZhaoShangActivity
 * 描述 招商单页
 */
public class TuiGuangZhaoShangActivity extends BaseActivity implements OnClickListener {
	private StUser stUser = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuiguang_zhaoshang_activity);
		TextView navTitle = (TextView)findViewById(R.id.navTitle);
		navTitle.setText("招商单页");
		stUser = MyApplication.getInstance().getUser_2();

		Button navBtnBack = (Button)findViewById(R.id.navBtnBack);
		navBtnBack.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) {
				finish();
			}
		});

		Button navBtnShare = (Button)findViewById(R.id.navBtnShare);
		// INVISIBLE hides the share button but keeps its space in the navigation bar, unlike GONE.
		navBtnShare.setVisibility(View.INVISIBLE);
		findViewById(R.id.btn_homesite_go).setOnClickListener(this);
		findViewById(R.id.btn_homesite_template).setOnClickListener(this);
	}

	/**
	 * The activity is the click listener for both page buttons, and the view id chooses the
	 * action.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_homesite_go:
				Intent intent = new Intent(this, WebViewPreview.class);
				// Both truename and url are taken from the intent that started this screen and
				// passed on as they are.
				intent.putExtra("navtitle",getIntent().getStringExtra("truename")+"的招商单页");
				intent.putExtra("url",getIntent().getStringExtra("url"));
				startActivity(intent);
				break;
			case R.id.btn_homesite_template:
				Intent intentResult = new Intent(this,TuiGuangZsTemplateActivity.class);
				startActivity(intentResult);
				break;
		}
	}
}
