/*
 * Shows a form for one invitation agenda item (title, start time, end time, content), optionally
 * fills it from the server, and posts the edited values back. onCreate reads agenda_id and
 * invite_id from the Intent, wires the buttons, and calls readData only when agenda_id is
 * non-empty. Tapping a time field sets timeType and opens a date picker, whose callback opens a
 * time picker; the time callback formats the shared mYear to mMinute fields into the field that
 * timeType selects. The submit button checks the required fields before submit posts them, and a
 * success reply finishes the activity with RESULT_OK.
 */
package com.valtavel.yaoqing;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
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

public class YaoQingAgendaUpdateActivity extends BaseActivity {

	private StUser stUser = null;
	private String agenda_id = null;
	private String invite_id = null;
	/**
	 * Selects the target field for the picker chain: 0 means start time, 1 means end time; set by
	 * the click listeners and read by updateDateTimeDiaplay.
	 */
	private int timeType = 0;

	TextView txt_start_time, txt_end_time;
	EditText txt_title, txt_content;
	/**
	 * Shared picker state, reused as the initial value of the next dialog; mMonth is 1-based
	 * (January = 1), unlike Calendar and DatePicker.
	 */
	private int mYear, mMonth, mDay, mHour, mMinute;
	private DatePickerDialog datePickerDialog = null;
	private TimePickerDialog timePickerDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.yaoqing_agenda_update_activity);
		// Useful data initialization
		stUser = MyApplication.getInstance().getUser_2(); // 获得当前登录用户的信息

		TextView navTitle = (TextView) findViewById(R.id.navTitle);
		navTitle.setText(getIntent().getStringExtra("navtitle"));

		agenda_id = getIntent().getStringExtra("agenda_id");
		invite_id = getIntent().getStringExtra("invite_id");

		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YaoQingAgendaUpdateActivity.this.finish();
			}
		});

		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		Button navBtnSubmit = (Button) findViewById(R.id.navBtnSubmit);
		navBtnSubmit.setVisibility(View.VISIBLE);
		navBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order title, start, end; the first empty one shows a toast and
				// stops, and content may be left empty.
				if (Global.isEmpty(txt_title.getText().toString().trim()) == true) {
					Global.MakeText(YaoQingAgendaUpdateActivity.this, "会议议程主题不能为空");
				} else if (Global.isEmpty(txt_start_time.getText().toString().trim()) == true) {
					Global.MakeText(YaoQingAgendaUpdateActivity.this, "会议开始时间不能为空");
				} else if (Global.isEmpty(txt_end_time.getText().toString().trim()) == true) {
					Global.MakeText(YaoQingAgendaUpdateActivity.this, "会议结束时间不能为空");
				} else {
					submit();
				}
			}
		});

		// The submit listener above reads these fields only when clicked, which happens after
		// onCreate has assigned them here.
		txt_start_time = (TextView) findViewById(R.id.txt_start_time);
		txt_end_time = (TextView) findViewById(R.id.txt_end_time);
		txt_title = (EditText) findViewById(R.id.txt_title);
		txt_content = (EditText) findViewById(R.id.txt_content);

		final Calendar cal = Calendar.getInstance(Locale.CHINA);
		mYear = cal.get(Calendar.YEAR); // 获取当前年份
		mMonth = cal.get(Calendar.MONTH) + 1;// 获取当前月份，注意+1
		mDay = cal.get(Calendar.DAY_OF_MONTH);// 获取日期
		mHour = cal.get(Calendar.HOUR_OF_DAY); // 获取时间
		mMinute = cal.get(Calendar.MINUTE); // 获取分
		txt_start_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timeType = 0;
				// Both fields pass 0, so the chain always starts with the date dialog; the time
				// dialog is opened only from onDateSet.
				SeclctDateOftime(0);
			}
		});
		txt_end_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timeType = 1;
				SeclctDateOftime(0);
			}
		});
		// get data
		if (Global.isEmpty(agenda_id) == false) {
			readData();
		}
	}

	/**
	 * id 0 shows the date dialog, id 1 the time dialog, and any other id does nothing; the return
	 * value is always null. A new dialog is built only when none is showing, so repeated taps do
	 * not stack dialogs.
	 */
	protected Dialog SeclctDateOftime(int id) {
		switch (id) {
		case 0:
			if (datePickerDialog == null || !datePickerDialog.isShowing()) {
				// Converts the stored 1-based month back to the 0-based month DatePickerDialog
				// expects.
				datePickerDialog = new DatePickerDialog(this, onDateSetListener, mYear, mMonth - 1, mDay);
				datePickerDialog.show();
			}
			break;
		case 1:
			if (timePickerDialog == null || !timePickerDialog.isShowing()) {
				timePickerDialog = new TimePickerDialog(this, onTimeSetListener, mHour, mMinute, true);
				timePickerDialog.show();
			}
			break;
		}
		return null;
	}

	private TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		// 获得用户选择的时间，然后显示在TextView中。
		@Override
		public void onTimeSet(TimePicker ttimePicker, int thourOfDay, int tminute) {
			mHour = thourOfDay;
			mMinute = tminute;
			updateDateTimeDiaplay();
		}
	};
	private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// 获得用户选择的年月日，然后弹出时间选择。
		@Override
		public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			// Picking March gives monthOfYear 2, stored as 3.
			mMonth = monthOfYear + 1;
			mDay = dayOfMonth;
			SeclctDateOftime(1);
		}
	};

	/**
	 * Zero-pads each part to two digits; for example mMonth 3, mDay 7, mHour 9, mMinute 5 yields
	 * "03月07日 09:05" after the year.
	 */
	private void updateDateTimeDiaplay() {
		String _Year = mYear + "";
		String _mMonth = "";
		if (mMonth < 10)
			_mMonth = "0" + mMonth;
		else
			_mMonth = mMonth + "";
		String _mDay = "";
		if (mDay < 10)
			_mDay = "0" + mDay;
		else
			_mDay = mDay + "";

		String _mHour = "";
		if (mHour < 10)
			_mHour = "0" + mHour;
		else
			_mHour = mHour + "";

		String _mMinute = "";
		if (mMinute < 10)
			_mMinute = "0" + mMinute;
		else
			_mMinute = mMinute + "";

		if (timeType == 0)
			txt_start_time.setText(_Year + "年" + _mMonth + "月" + _mDay + "日 " + _mHour + ":" + _mMinute);
		else if (timeType == 1)
			txt_end_time.setText(_Year + "年" + _mMonth + "月" + _mDay + "日 " + _mHour + ":" + _mMinute);

		// Drops the dialog references so the next tap builds fresh dialogs that start at the newly
		// chosen values.
		datePickerDialog = null;
		timePickerDialog = null;
	}

	private void readData() {
		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this, 1);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject jsonObject) {
				// A null or empty reply is treated as a network failure and only shows a toast; a
				// JSONException is just logged, leaving the form as it is.
				if (jsonObject != null && jsonObject.length() > 0) {
					try {
						if (jsonObject.getString("status").equals("success")) {
							// The "data" value is read as a string and parsed again into its own
							// object.
							JSONObject data = new JSONObject(jsonObject.getString("data"));

							txt_title.setText(data.getString("title"));
							// Server times are shown exactly as received, so their format can
							// differ from what the pickers write; submit sends whatever text the
							// field holds.
							txt_start_time.setText(data.getString("start_time"));
							txt_end_time.setText(data.getString("end_time"));
							txt_content.setText(data.getString("content"));
						} else {
							Global.Message(YaoQingAgendaUpdateActivity.this, jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Global.MakeText(YaoQingAgendaUpdateActivity.this, "网络异常，请联系管理员!");
				}
			}
		});
		// 实例化要传递的参数
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		// Requires a logged-in user from onCreate, because stUser is dereferenced here.
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("agenda_id", agenda_id));
		params.add(new BasicNameValuePair("invite_id", invite_id));
		progressTaskHttpPost.setParams(params); // 传递参数
		progressTaskHttpPost.execute(new String[]{"https://api.agenda-service.example/?m=invite&a=agenda_info"});
	}

	private void submit() {
		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this, 1);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject jsonObject) {
				if (jsonObject != null && jsonObject.length() > 0) {
					try {
						if (jsonObject.getString("status").equals("success")) {
							// Lets the calling screen know the agenda was saved before this screen
							// closes.
							setResult(Activity.RESULT_OK);
							YaoQingAgendaUpdateActivity.this.finish();
						} else {
							Global.Message(YaoQingAgendaUpdateActivity.this, jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Global.MakeText(YaoQingAgendaUpdateActivity.this, "网络异常，请联系管理员!");
				}
			}
		});
		// 实例化要传递的参数
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		// Values are trimmed here, matching the trimmed checks in the submit listener.
		params.add(new BasicNameValuePair("title", txt_title.getText().toString().trim()));
		params.add(new BasicNameValuePair("start_time", txt_start_time.getText().toString().trim()));
		params.add(new BasicNameValuePair("end_time", txt_end_time.getText().toString().trim()));
		params.add(new BasicNameValuePair("content", txt_content.getText().toString().trim()));
		params.add(new BasicNameValuePair("invite_id", invite_id));
		params.add(new BasicNameValuePair("agenda_id", agenda_id));
		progressTaskHttpPost.setParams(params); // 传递参数
		progressTaskHttpPost.execute(new String[]{"https://api.agenda-service.example/?m=invite&a=agenda_update"});
	}
}
