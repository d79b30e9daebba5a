/*
 * Shows the contact details for one invite_id and opens an editor for each field. readData fetches
 * the record into myrow, a JSONObject that is the single source for what refresh writes into the
 * text views and for the current value handed to each editor. Each button starts an editor for a
 * result: code 1001 returns one field as key and value, and code 1002 returns start and end time.
 * onActivityResult writes the returned values into myrow and redraws every field.
 */
package com.valtavel.yaoqing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class YaoQingContactActivity extends BaseActivity implements View.OnClickListener{

	private StUser stUser 								= null;
	private String invite_id;
	/**
	 * Empty until the fetch completes, so getValue returns "" for every field before then.
	 */
	JSONObject myrow = new JSONObject();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yaoqing_contact_activity);
        // Selects the record to fetch and is passed on to every editor.
        invite_id = getIntent().getStringExtra("invite_id");
        stUser = MyApplication.getInstance().getUser_2();
        
        TextView navTitle = (TextView) findViewById(R.id.navTitle);
		navTitle.setText("联系信息");
		
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		
		// All eight edit buttons go through onClick below.
		findViewById(R.id.btn_timeHandler).setOnClickListener(this);
        findViewById(R.id.btn_scaleHandler).setOnClickListener(this);
        findViewById(R.id.btn_cityHandler).setOnClickListener(this);
        findViewById(R.id.btn_addressHandler).setOnClickListener(this);
        findViewById(R.id.btn_storyTimeHandler).setOnClickListener(this);
        findViewById(R.id.btn_storyAddressHandler).setOnClickListener(this);
        findViewById(R.id.btn_unitHostHandler).setOnClickListener(this);
        findViewById(R.id.btn_unitJointHandler).setOnClickListener(this);

        readData();
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The time editor uses code 1002 and returns start_time and end_time as separate extras.
		case R.id.btn_timeHandler:{
			startActivityForResult(new Intent(YaoQingContactActivity.this,YaoQingContactTimeUpdateActivity.class).putExtra("invite_id", invite_id),1002);
		}
		break;
		case R.id.btn_scaleHandler:{
			// One-field editors share code 1001; field names the key in myrow and value carries
			// its current text.
			Intent it 					= new Intent(YaoQingContactActivity.this,YaoQingContactFormOneTextEdit.class);
			it.putExtra("is_update", 1);	
			it.putExtra("invite_id", invite_id);
			it.putExtra("nav_title", "会议规模");
			it.putExtra("field", "scale");
			it.putExtra("value", getValue("scale"));
			startActivityForResult(it,1001);
		}
		break;
		case R.id.btn_cityHandler:{
			Intent it 					= new Intent(YaoQingContactActivity.this,YaoQingContactFormOneTextEdit.class);
			it.putExtra("is_update", 1);	
			it.putExtra("invite_id", invite_id);
			it.putExtra("nav_title", "举办城市");
			it.putExtra("field", "city");
			it.putExtra("value", getValue("city"));
			startActivityForResult(it,1001);
		}
		break;
		case R.id.btn_addressHandler:{
			Intent it 					= new Intent(YaoQingContactActivity.this,YaoQingContactFormOneTextEdit.class);
			it.putExtra("is_update", 1);	
			it.putExtra("invite_id", invite_id);
			it.putExtra("nav_title", "举办地点");
			it.putExtra("field", "address");
			it.putExtra("value", getValue("address"));
			startActivityForResult(it,1001);
		}
		break;
		case R.id.btn_storyTimeHandler:{
			// Report time uses the time-picking editor but the same single-field 1001 result
			// format.
			Intent it 					= new Intent(YaoQingContactActivity.this,YaoQingContactFormOneTimeEdit.class);
			it.putExtra("is_update", 1);	
			it.putExtra("invite_id", invite_id);
			it.putExtra("nav_title", "报到时间");
			it.putExtra("field", "story_time");
			it.putExtra("value", getValue("story_time"));
			startActivityForResult(it,1001);
		}
		break;
		case R.id.btn_storyAddressHandler:{
			Intent it 					= new Intent(YaoQingContactActivity.this,YaoQingContactFormOneTextEdit.class);
			it.putExtra("is_update", 1);	
			it.putExtra("invite_id", invite_id);
			it.putExtra("nav_title", "报到地点");
			it.putExtra("field", "story_address");
			it.putExtra("value", getValue("story_address"));
			startActivityForResult(it,1001);
		}
		break;
		case R.id.btn_unitHostHandler:{
			Intent it 					= new Intent(YaoQingContactActivity.this,YaoQingContactFormOneTextEdit.class);
			it.putExtra("is_update", 1);	
			it.putExtra("invite_id", invite_id);
			it.putExtra("nav_title", "主办单位");
			it.putExtra("field", "unit_host");
			it.putExtra("value", getValue("unit_host"));
			startActivityForResult(it,1001);
		}
		break;
		case R.id.btn_unitJointHandler:{
			Intent it 					= new Intent(YaoQingContactActivity.this,YaoQingContactFormOneTextEdit.class);
			it.putExtra("is_update", 1);	
			it.putExtra("invite_id", invite_id);
			it.putExtra("nav_title", "协办单位");
			it.putExtra("field", "unit_joint");
			it.putExtra("value", getValue("unit_joint"));
			startActivityForResult(it,1001);
		}
		break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled editors are ignored; data is read only when the result is RESULT_OK.
		if (resultCode == RESULT_OK) { 
			switch(requestCode){
			case 1001:{
				 // The editor names the changed key itself; refresh redraws all fields, not just
				 // that one.
				 setValue(data.getStringExtra("key"),data.getStringExtra("value"));    
				 refresh();
			}
			break;
			case 1002:{
				setValue("start_time", data.getStringExtra("start_time"));    
				setValue("end_time", data.getStringExtra("end_time"));
				refresh();
			}
			break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Returns "" when the key is missing, since getString throws JSONException for absent keys.
	 */
	private String getValue(String key){
		String value 	= "";
		try {
			value 		= myrow.getString(key); 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	/**
	 * Only the local copy changes; nothing here sends the value to the server.
	 */
	private void setValue(String k,String v){
		try {
			myrow.put(k, v);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * All fields share one try block, so the first missing key stops the update. Example: if city
	 * is absent, time and scale are set and city through unit_joint keep their previous text.
	 */
	private void refresh() {
   	 	try {
            TextView txtTime = (TextView) YaoQingContactActivity.this.findViewById(R.id.txtTime);
            txtTime.setText(myrow.getString("start_time")+"\n"+myrow.getString("end_time"));
            
            TextView txtScale = (TextView) YaoQingContactActivity.this.findViewById(R.id.txtScale);
            txtScale.setText(myrow.getString("scale"));
            
            TextView txtCity = (TextView) YaoQingContactActivity.this.findViewById(R.id.txtCity);
            txtCity.setText(myrow.getString("city"));
            
            TextView txtAddress = (TextView) YaoQingContactActivity.this.findViewById(R.id.txtAddress);
            txtAddress.setText(myrow.getString("address"));
            
            TextView txtStoryTime = (TextView) YaoQingContactActivity.this.findViewById(R.id.txtStoryTime);
            txtStoryTime.setText(myrow.getString("story_time"));
            
            
            TextView txtStoryAddress = (TextView) YaoQingContactActivity.this.findViewById(R.id.txtStoryAddress);
            txtStoryAddress.setText(myrow.getString("story_address"));
            
            
            TextView txtUnitHost = (TextView) YaoQingContactActivity.this.findViewById(R.id.txtUnitHost);
            txtUnitHost.setText(myrow.getString("unit_host"));
            
            
            TextView txtUnitJoint = (TextView) YaoQingContactActivity.this.findViewById(R.id.txtUnitJoint);
            txtUnitJoint.setText(myrow.getString("unit_joint"));
    	 	} catch (JSONException e) {
    	 		e.printStackTrace();
    	 	}  
    }
	  
	private void readData(){
	 	ProgressTaskHttpPost progressTaskHttpPost 	= new ProgressTaskHttpPost(YaoQingContactActivity.this,2);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			public void onComplete(JSONObject t) {
				if(t != null && t.length() > 0){ 
					try {
						if(t.getString("status").equals("success")){
							// data is a JSON object serialized as a string; it replaces myrow
							// wholesale, discarding any local edits.
							myrow 	= new JSONObject(t.getString("data")); 
							refresh();
						}else{
							// The server's msg is shown when status is not success.
							Global.MakeText(YaoQingContactActivity.this, t.getString("msg"));
						}
				 	} catch (JSONException e) {
				 		e.printStackTrace();
				 	} 
				}else{
					// A null or empty response is reported as a network error.
					Global.MakeText(YaoQingContactActivity.this, "网络异常，请联系管理员!");
				}
			}
		});	
		List<BasicNameValuePair> params 	= new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", ""+stUser.getTeamId()));
		params.add(new BasicNameValuePair("user_id", ""+stUser.getUserId())); 
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("invite_id", invite_id));
		progressTaskHttpPost.setParams(params);
		progressTaskHttpPost.execute("https://api.invite-service.example/?m=invite&a=get_contact");
	}
}
