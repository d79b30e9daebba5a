/*
 * Menu screen for managing the card. The back button closes it and the share button is hidden. The
 * card, template and settings buttons open WmpCardActivity, WmpTemplateActivity and WmpSetActivity
 * respectively through onClick.
 */
package com.valtavel.wmp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.R;

/**
 * 管理微名片
 */
public class WmpManageActivity extends BaseActivity implements View.OnClickListener {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wmp_activity_manage);
		
		((TextView) findViewById(R.id.navTitle)).setText("管理微名片");
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		//隐藏
		findViewById(R.id.navBtnShare).setVisibility(View.INVISIBLE);

		// The activity itself handles all three buttons; onClick dispatches on the view id, and
		// any other id does nothing.
		findViewById(R.id.btn_card).setOnClickListener(this);
		findViewById(R.id.btn_template).setOnClickListener(this);
		findViewById(R.id.btn_set).setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_card: {
			Intent intent = new Intent(this, WmpCardActivity.class);
			startActivity(intent);
			
			break;
		}
		case R.id.btn_template:{

			Intent intent = new Intent(this, WmpTemplateActivity.class);
			startActivity(intent);
		
			break;
		}
		case R.id.btn_set:{
			
			Intent intent = new Intent(this, WmpSetActivity.class);
			startActivity(intent);
			
			break;
		}


		default:
			break;
		}
		
	}
	
}
