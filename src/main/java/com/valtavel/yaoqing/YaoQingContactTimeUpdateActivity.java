/*
 * Edits the start and end times of an invitation contact. onCreate wires the navigation buttons
 * and both time fields and seeds the picker state from the current time; then readData fetches the
 * contact through get_contact and fills both fields from the server's data object. Tapping either
 * field sets timeType (0 for start, 1 for end) and runs the shared date-then-time picker chain,
 * after which updateDateTimeDiaplay writes the formatted result into the field that timeType
 * names. submit requires both fields to be non-empty, posts them together to contact_update and on
 * success returns start_time and end_time to the caller.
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

public class YaoQingContactTimeUpdateActivity extends BaseActivity {

 private StUser stUser = null;
 private String invite_id = null;

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  this.setContentView(R.layout.yaoqing_contact_time_activity);
  // Provides the team_id, user_id and tokey that both readData and submit send.
  stUser = MyApplication.getInstance().getUser_2();

  final TextView navTitle = (TextView) this.findViewById(R.id.navTitle);
  navTitle.setText("会议期间");
  invite_id = getIntent().getStringExtra("invite_id");

  this.findViewById(R.id.navBtnBack).setOnClickListener(
    new View.OnClickListener() {
     @Override
     public void onClick(View view) {
      YaoQingContactTimeUpdateActivity.this.finish();
     }
    });

  View btn_share = this.findViewById(R.id.navBtnShare);
  btn_share.setVisibility(View.GONE);
  Button btn_submit = (Button) this.findViewById(R.id.navBtnSubmit);
  btn_submit.setVisibility(View.VISIBLE);
  btn_submit.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    // txt_start_time and txt_end_time are assigned further down in onCreate; this listener reads
    // them only on a click, and by then both are bound.
    if (Global.isEmpty(txt_start_time.getText().toString().trim())) {
     Global.MakeText(YaoQingContactTimeUpdateActivity.this,"会议开始时间不能为空");
    } else if (Global.isEmpty(txt_end_time.getText().toString().trim())) {
     Global.MakeText(YaoQingContactTimeUpdateActivity.this,"会议结束时间不能为空");
    } else {
     submit();
    }
   }
  });
  
  txt_start_time=(TextView) this.findViewById(R.id.txt_start_time);
  txt_end_time=(TextView) this.findViewById(R.id.txt_end_time);
  
  // 初始化当前日期
  Calendar cal = Calendar.getInstance(Locale.CHINA);
  mYear = cal.get(Calendar.YEAR);
  // The month is kept as 1 to 12 and reduced by one when the DatePickerDialog is built, because
  // Calendar months are zero-based.
  mMonth = cal.get(Calendar.MONTH) + 1;
  mDay = cal.get(Calendar.DAY_OF_MONTH);
  mHour = cal.get(Calendar.HOUR_OF_DAY);
  mMinute = cal.get(Calendar.MINUTE);
  
  txt_start_time.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    // The picker callbacks do not say which view was tapped, so timeType is set before the date
    // picker opens to tell updateDateTimeDiaplay which field to write.
    timeType = 0;
    SeclctDateOftime(0);
   }
  });
  txt_end_time.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    timeType = 1;
    SeclctDateOftime(0);
   }
  });
  
  // Called last, so both TextViews are already bound when the response callback writes to them.
  readData();
 }

 /**
  * 0 targets the start field and 1 the end field; other values make updateDateTimeDiaplay format
  * the time but write it nowhere.
  */
 private int timeType = 0;
 private int mYear;
 private int mMonth;
 private int mDay;
 private int mHour;
 private int mMinute;
 private DatePickerDialog datePickerDialog = null;
 private TimePickerDialog timePickerDialog = null;
 /**
  * Id 0 opens the date picker and id 1 the time picker; a dialog is built only when none is
  * showing, which stops repeated taps from stacking pickers. Always returns null.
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
     // Opens in 24-hour mode, seeded with the current hour and minute or the last ones picked.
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
   mHour = hourOfDay;
   mMinute = minute;
   updateDateTimeDiaplay();
  }
 };

 private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
  @Override
  public void onDateSet(DatePicker datePicker, int year, int monthOfYear,  int dayOfMonth) {
   // Both fields share these values, so picking for the end time starts from whatever was last
   // picked for the start time, and the reverse.
   mYear = year;
   mMonth = monthOfYear + 1;
   mDay = dayOfMonth;
   // A date on its own never reaches a field; only a completed time pick calls
   // updateDateTimeDiaplay.
   SeclctDateOftime(1);
  }
 };
 
 /**
  * Builds year年MM月DD日 HH:mm with zero padding below 10; for example month 11, day 4, hour 18 and
  * minute 5 become 11月04日 18:05 after the year.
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
  // The branch is chosen by timeType as it was set when the field was tapped, since the fields
  // share one picker chain.
  if (timeType == 0) {
   txt_start_time.setText(_Year + "年" + _mMonth + "月" + _mDay + "日 "  + _mHour + ":" + _mMinute);
  } else if (timeType == 1) {
   txt_end_time.setText(_Year + "年" + _mMonth + "月" + _mDay + "日 "  + _mHour + ":" + _mMinute);
  }
  // Both dialog references are cleared so the next tap builds fresh dialogs.
  datePickerDialog = null;
  timePickerDialog = null;
 }
 
 TextView txt_start_time, txt_end_time;

 /**
  * Posts the auth fields and invite_id to get_contact to load the times already saved for this
  * contact.
  */
 private void readData() {
  ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(  YaoQingContactTimeUpdateActivity.this, 1);
  progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
   @Override
   public void onComplete(JSONObject jsonObject) {
    if (jsonObject != null && jsonObject.length() > 0) {
     try {
      if (jsonObject.getString("status").equals("success")) {
       // getString returns the data member as text, so it is parsed again to read its keys; a
       // missing key throws into the catch below, which only logs.
       JSONObject data = new JSONObject(jsonObject.getString("data"));
       // Server text replaces the picker-formatted text, so these fields show whatever format
       // get_contact returns.
       txt_start_time.setText(data.getString("start_time"));
       txt_end_time.setText(data.getString("end_time"));
      } else {
       Global.Message(YaoQingContactTimeUpdateActivity.this, jsonObject.getString("msg"));
      }
     } catch (JSONException e) {
      e.printStackTrace();
     }
    } else {
     Global.MakeText(YaoQingContactTimeUpdateActivity.this,"网络异常，请联系管理员!");
    }
   }
  });
  List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
  params.add(new BasicNameValuePair("team_id", "" + stUser.getTeamId()));
  params.add(new BasicNameValuePair("user_id", "" + stUser.getUserId()));
  params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
  params.add(new BasicNameValuePair("invite_id", invite_id));
  progressTaskHttpPost.setParams(params);
  progressTaskHttpPost.execute("https://api.invite-app.example/?m=invite&a=get_contact");
 }
 
 
 /**
  * Sends both trimmed times exactly as displayed, whether they were loaded from get_contact or
  * produced by the pickers.
  */
 private void submit() {
  ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(
    YaoQingContactTimeUpdateActivity.this, 1);
  progressTaskHttpPost
    .setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
     @Override
     public void onComplete(JSONObject jsonObject) {
      if (jsonObject != null && jsonObject.length() > 0) {
       try {
        if (jsonObject.getString("status").equals("success")) {
         Intent intent=new Intent();
         // On success the caller receives the same trimmed strings that were posted, under
         // start_time and end_time.
         intent.putExtra("start_time", txt_start_time.getText().toString().trim());
         intent.putExtra("end_time", txt_end_time.getText().toString().trim());
         YaoQingContactTimeUpdateActivity.this.setResult(Activity.RESULT_OK, intent);
         YaoQingContactTimeUpdateActivity.this.finish();
        } else {
         Global.Message(YaoQingContactTimeUpdateActivity.this, jsonObject.getString("msg"));
        }
       } catch (JSONException e) {
        e.printStackTrace();
       }
      } else {
       // A null or empty response is treated as a network failure; the activity stays open so the
       // user can try again.
       Global.MakeText(YaoQingContactTimeUpdateActivity.this,"网络异常，请联系管理员!");
      }
     }
    });
  List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
  params.add(new BasicNameValuePair("team_id", "" + stUser.getTeamId()));
  params.add(new BasicNameValuePair("user_id", "" + stUser.getUserId()));
  params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
  params.add(new BasicNameValuePair("start_time", txt_start_time.getText().toString().trim()));
  params.add(new BasicNameValuePair("end_time", txt_end_time.getText().toString().trim()));
  // invite_id comes from the launching Intent, the same value used by readData.
  params.add(new BasicNameValuePair("invite_id", invite_id));
  progressTaskHttpPost.setParams(params);
  progressTaskHttpPost.execute("https://api.invite-app.example/?m=invite&a=contact_update");
 }
}
