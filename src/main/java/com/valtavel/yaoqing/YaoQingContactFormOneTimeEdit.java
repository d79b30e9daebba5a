/*
 * Edits one date-time field of an invitation contact. It uses the same Intent extras and submit
 * flow as the text editor, but the value is taken from a TextView that a two-step picker fills.
 * Tapping the time text opens a DatePickerDialog; its callback stores the date and opens a
 * TimePickerDialog, whose callback stores the time and rewrites the text as a zero-padded year,
 * month, day, hour and minute. The pickers start from the current date and time, and later from
 * the last picked values, because the m* fields keep their values between taps. submit posts the
 * trimmed text as shown and on success returns key and value to the caller.
 */
package com.valtavel.yaoqing;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class YaoQingContactFormOneTimeEdit	extends BaseActivity{
	 private StUser stUser = null;
	 private int isUpdate=0;
	 private String nav_title=null;
	 private String field=null;
	 private String value=null;
	 private String invite_id=null;
	 private String basePostUrl="?m=invite&a=contact_update";
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.form_one_time);
	  isUpdate=getIntent().getIntExtra("is_update", 0);
	  nav_title=getIntent().getStringExtra("nav_title");
	  field=getIntent().getStringExtra("field");
	  value=getIntent().getStringExtra("value");
	  invite_id=getIntent().getStringExtra("invite_id");
	  stUser = MyApplication.getInstance().getUser_2();
	  viewinit();
	 }

	 TextView txt_time;
	 private void viewinit(){
	  final TextView navTitle = (TextView) this.findViewById(R.id.navTitle);
	  if(isUpdate>0){
	   navTitle.setText("更新"+nav_title);
	  }else{
	   navTitle.setText("添加"+nav_title);
	  }
	  
	  txt_time=(TextView) this.findViewById(R.id.txt_time);
	  // Shows the value passed in; if the pickers are never opened, this text is submitted
	  // unchanged.
	  txt_time.setText(value);
	  this.findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
	   @Override
	   public void onClick(View v) {
	    YaoQingContactFormOneTimeEdit.this.finish();
	   }
	  });
	  Button btn_share = (Button) this.findViewById(R.id.navBtnShare);
	  btn_share.setVisibility(View.GONE);
	  Button btn_submit = (Button) this.findViewById(R.id.navBtnSubmit);
	  btn_submit.setVisibility(View.VISIBLE);
	  btn_submit.setOnClickListener(new View.OnClickListener() {
	   @Override
	   public void onClick(View v) {
	    // Whatever the TextView shows, the picked format or the text passed in, becomes the
	    // submitted value.
	    value=txt_time.getText().toString().trim();
	    if (Global.isEmpty(value)) {
	     Global.MakeText(YaoQingContactFormOneTimeEdit.this, nav_title+"不能为空!");
	    } else {
	     submit();
	    }
	   }
	  });
	// 初始化当前日期
		 Calendar cal = Calendar.getInstance(Locale.CHINA);
			// Calendar months are zero-based, so one is added here and subtracted again when the
			// DatePickerDialog is built; March is stored as 3 and passed as 2.
			mYear = cal.get(Calendar.YEAR);
			mMonth = cal.get(Calendar.MONTH) + 1;
			mDay = cal.get(Calendar.DAY_OF_MONTH);
			// HOUR_OF_DAY gives 0 to 23, which matches the 24-hour mode of the time picker.
			mHour = cal.get(Calendar.HOUR_OF_DAY);
			mMinute = cal.get(Calendar.MINUTE);
			 txt_time.setOnClickListener(new View.OnClickListener() {
				  @Override
				  public void onClick(View view) {
				   timeType = 0;
				   SeclctDateOftime(0);
				  }
				 });
	 }
	 
	 private int timeType = 0;
	 private int mYear;
	 private int mMonth;
	 private int mDay;
	 private int mHour;
	 private int mMinute;
	 private DatePickerDialog datePickerDialog = null;
	 private TimePickerDialog timePickerDialog = null;
	 /**
	  * Opens the date picker for id 0 or the time picker for id 1; any other id does nothing. A
	  * new dialog is built only when there is none or the current one is not showing, so a quick
	  * double tap does not stack two pickers. Always returns null.
	  */
	 protected Dialog SeclctDateOftime(int id) {
	  switch (id) {
	   case 0:
	    if (datePickerDialog == null || !datePickerDialog.isShowing()) {
	     datePickerDialog = new DatePickerDialog(this,onDateSetListener, mYear, mMonth - 1, mDay);
	     datePickerDialog.show();
	    }
	    break;
	   case  1:
	    if (timePickerDialog == null || !timePickerDialog.isShowing()) {
	     // The last argument true puts the picker in 24-hour mode.
	     timePickerDialog = new TimePickerDialog(this, onTimeSetListener,  mHour, mMinute, true);
	     timePickerDialog.show();
	    }
	    break;
	   default:
	    break;
	  }
	  return null;
	 }
	 
	 private TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
	  @Override
	  public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
	   // The time callback is the only path that refreshes the text, so it always shows a full
	   // date and time.
	   mHour = hourOfDay;
	   mMinute = minute;
	   updateDateTimeDiaplay();
	  }
	 };

	 /**
	  * Stores the chosen date, turning the zero-based month back into 1 to 12, then goes straight
	  * on to the time picker. If that picker is cancelled, the date is kept for the next opening
	  * but the text does not change.
	  */
	 private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
	  @Override
	  public void onDateSet(DatePicker datePicker, int year, int monthOfYear,  int dayOfMonth) {
	   mYear = year;
	   mMonth = monthOfYear + 1;
	   mDay = dayOfMonth;
	   SeclctDateOftime(1);
	  }
	 };
	 
	 /**
	  * Pads month, day, hour and minute below 10 with a leading zero; for example month 3, day 5,
	  * hour 9 and minute 7 become 03月05日 09:07 after the year.
	  */
	 private void updateDateTimeDiaplay() {
		  String _Year = "" + mYear;
		  String _mMonth = "";
		  if (mMonth < 10) {
		   _mMonth = "0" + mMonth;
		  } else {
		   _mMonth = "" + mMonth;
		  }
		  String _mDay = "";
		  if (mDay < 10) {
		   _mDay = "0" + mDay;
		  } else {
		   _mDay = "" + mDay;
		  }
		  String _mHour = "";
		  if (mHour < 10) {
		   _mHour = "0" + mHour;
		  } else {
		   _mHour = "" + mHour;
		  }
		  String _mMinute = "";
		  if (mMinute < 10) {
		   _mMinute = "0" + mMinute;
		  } else {
		   _mMinute = "" + mMinute;
		  }
		  
		  txt_time.setText(_Year + "年" + _mMonth + "月" + _mDay + "日 " + _mHour + ":" + _mMinute);
		  // Clears both dialog references once the date and time pair is finished.
		  datePickerDialog = null;
		  timePickerDialog = null;
	}
	 
	 /**
	  * Same request and result handling as the text editor: the auth fields, invite_id, field and
	  * value go to contact_update.
	  */
	 private void submit(){
	  ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(YaoQingContactFormOneTimeEdit.this,1);
	  progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
	   public void onComplete(JSONObject jsonObject) {
	    // A null or empty response counts as a network failure and only produces a toast.
	    if(jsonObject!=null && jsonObject.length() > 0){
	     try {
	      if(jsonObject.getString("status").equals("success")) {
	       Intent intent=new Intent();
	       intent.putExtra("key", field);
	       // Returns the submitted string, so the caller receives the same formatted text that was
	       // shown.
	       intent.putExtra("value", value);
	       YaoQingContactFormOneTimeEdit.this.setResult(Activity.RESULT_OK, intent);
	       YaoQingContactFormOneTimeEdit.this.finish();
	      } else {
	       Global.Message(YaoQingContactFormOneTimeEdit.this, jsonObject.getString("msg"));
	      }
	     }catch(JSONException e) {
	      e.printStackTrace();
	     }
	    } else {
	     Global.MakeText(YaoQingContactFormOneTimeEdit.this, "网络异常，请联系管理员!");
	    }
	   }
	  });
	  List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
	  params.add(new BasicNameValuePair("team_id", ""+stUser.getTeamId()));
	  params.add(new BasicNameValuePair("user_id", ""+stUser.getUserId()));
	  params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
	  params.add(new BasicNameValuePair("invite_id",invite_id));
	  params.add(new BasicNameValuePair("field",field));
	  params.add(new BasicNameValuePair("value",value));
	  progressTaskHttpPost.setParams(params);
	  progressTaskHttpPost.execute("https://api.invite-app.example/"+basePostUrl);
	 }
	}
