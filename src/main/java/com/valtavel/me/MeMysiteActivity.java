/*
 * Shows a screen of three buttons and sends each to another screen through one shared click
 * handler. The first opens a web preview whose title and address come from the "truename" and
 * "url" extras this activity was started with; the other two start their screens with no extras.
 */
package com.valtavel.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.layout.WebViewPreview;
import com.valtavel.sqlite.StUser;
import com.valtavel.tuiguang.TuiGuangSendMng;

public class MeMysiteActivity extends BaseActivity implements View.OnClickListener {

	private StUser stUser = null; // 我

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_mysite);
		//标题栏
		((TextView) findViewById(R.id.navTitle)).setText("个人事业网站");
		stUser = MyApplication.getInstance().getUser_2();
		findViewById(R.id.navBtnBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});

		((Button) findViewById(R.id.navBtnShare)).setVisibility(View.INVISIBLE);
		//button
		findViewById(R.id.btn_homesite_go).setOnClickListener(this);
		// All three buttons use this activity as listener, so onClick tells them apart by view id.
		findViewById(R.id.btn_homesite_template).setOnClickListener(this);
		findViewById(R.id.btn_homesite_mymanage).setOnClickListener(this);
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_homesite_go: {
			Intent i = new Intent(MeMysiteActivity.this, WebViewPreview.class);
			// Extras are read from the launching intent at click time and passed on unchanged,
			// with a fixed suffix after the name.
			i.putExtra("navtitle", getIntent().getStringExtra("truename") + "的个人事业网站"); //标题栏
			i.putExtra("url", getIntent().getStringExtra("url"));
			startActivity(i);
			break;
		}
		case R.id.btn_homesite_template: {
			Intent i = new Intent(MeMysiteActivity.this, MeMysiteTemplateActivity.class);
			startActivity(i);
			break;
		}
		case R.id.btn_homesite_mymanage: {
			Intent i = new Intent(MeMysiteActivity.this, TuiGuangSendMng.class);
			startActivity(i);
			break;
		}
		}

	}
}
