/*
 * Acts as a menu for one invitation whose invite_id comes from the starting Intent. Each button
 * opens a sub-screen and passes that invite_id along. Only the title editor is started for a
 * result, and a RESULT_OK from it sets isEdit. When isEdit is set, the back button finishes with
 * RESULT_OK so the caller can tell the title changed.
 */
package com.valtavel.yaoqing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.sqlite.StUser;

/**
 * 邀请函管理
 */
public class YaoQingMngActivity extends BaseActivity implements View.OnClickListener{
        private StUser stUser = null;
        private String invite_id;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.yaoqing_mng_activity); 
	    invite_id = getIntent().getStringExtra("invite_id");
        stUser = MyApplication.getInstance().getUser_2();
		TextView navTitle = (TextView) this.findViewById(R.id.navTitle);
		navTitle.setText(getIntent().getStringExtra("navtitle"));
		
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Only a successful return from the title screen sets this, because the other
				// screens are opened with startActivity and report nothing back.
				if(isEdit){
					YaoQingMngActivity.this.setResult(RESULT_OK);
				}
				YaoQingMngActivity.this.finish();
			}
		});
		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		
		findViewById(R.id.btn_title).setOnClickListener(this);
		findViewById(R.id.btn_template).setOnClickListener(this);
		findViewById(R.id.btn_guests).setOnClickListener(this);
		findViewById(R.id.btn_agenda).setOnClickListener(this);
		findViewById(R.id.btn_contact).setOnClickListener(this);

	}

	/**
	 * Becomes true once and stays true for the life of this screen, even if later title edits are
	 * cancelled.
	 */
	private boolean isEdit=false;
	private static final int TITLE_RESULT = 1001;
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case TITLE_RESULT:
				isEdit = true;
				break;
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_title://邀请函主题
			Intent intent1 = new Intent(YaoQingMngActivity.this, YaoQingTitleUpdateActivity.class);
			intent1.putExtra("navtitle", "更新主题");
			intent1.putExtra("nextstart", "");
			intent1.putExtra("invite_id", invite_id);
			this.startActivityForResult(intent1, TITLE_RESULT);
			break;
		case R.id.btn_template://设置邀请函模板
			this.startActivity(new Intent(YaoQingMngActivity.this,YaoQingTemplateActivity.class).putExtra("invite_id", invite_id));
			break;
		case R.id.btn_guests://嘉宾管理
			this.startActivity(new Intent(YaoQingMngActivity.this,YaoQingGuestsActivity.class).putExtra("invite_id", invite_id));
			break;
		case R.id.btn_agenda://日程提醒管理
			this.startActivity(new Intent(YaoQingMngActivity.this,YaoQingAgendaActivity.class).putExtra("invite_id", invite_id));
			break;
		case R.id.btn_contact://邀约信息
			this.startActivity(new Intent(YaoQingMngActivity.this,YaoQingContactActivity.class).putExtra("invite_id", invite_id));
			break;
		}
	}		
}
