/*
 * Lets the user fill in and post a team activity: title, content, address, start and end times, a
 * category picked on another screen, a free-or-paid choice and an optional picture. onCreate seeds
 * the date fields from the current time, wires the views in viewinit, and rebuilds the upload
 * helper when saved state holds its data. A date dialog leads straight into a time dialog, and the
 * final pick writes a formatted string into the field that timeType names. Activity results drive
 * the camera, gallery, crop and category steps. The submit button checks the required fields, then
 * submit posts everything and closes the screen with RESULT_OK on success.
 */
package com.valtavel.find;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.CameraDialog;
import com.valtavel.tools.Global;
import com.valtavel.tools.TakeCameraUpload;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FindTeamActUpdateActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult switches on to send camera, gallery, crop and category
     * results to the right step.
     */
    private final static int CAMERA_WITH_DATA = 1688;
    private final static int PHOTO_PICKED_WITH_DATA = 3021;
    private static final int CORP_WITH_DATA = 100;
    private final static int SELECT_CATEGORY = 1002;
    private final static int EDIT_RESULT = 8888;

    /**
     * Read from the launching intent (0 when the extra is absent) and sent unchanged as the act_id
     * parameter.
     */
    private int act_id;
    /**
     * Set only by the upload helper's callback, so it stays null when no picture was chosen, and
     * is posted as it stands.
     */
    private String pic;

    /**
     * Set to 0 by checkbox_free_1 and to 1 by checkbox_free_2, then posted as is_free.
     */
    private int is_free = 0; //收费

    /**
     * 0 means no category chosen yet; the submit button refuses to post while it is 0.
     */
    private int category_id = 0;

    private ImageLoader imageLoader;

    /**
     * Null until doTakeCamera builds it, either from the picture dialog or while restoring state
     * in onCreate; the camera, gallery and crop results all call into it.
     */
    private TakeCameraUpload takeCameraUpload;
    private StUser stUser;

    EditText btn_category;
    CheckBox checkbox_free_1;
    CheckBox checkbox_free_2;
    EditText txt_title;
    EditText txt_start_time;
    EditText txt_end_time;
    EditText txt_address;
    EditText txt_content;
    ImageView btn_upload;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act_id = getIntent().getIntExtra("act_id",0);
        setContentView(R.layout.find_team_act_update);


        // Calendar months are 0-based, so 1 is added and mMonth is kept 1-based: a Calendar value
        // of 2 is stored as 3, and SeclctDateOftime subtracts 1 again before handing it to the
        // picker.
        final Calendar cal = Calendar.getInstance(Locale.CHINA);
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH) + 1;
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);

        imageLoader = new ImageLoader(this);
        viewinit();
        // viewinit must run first, because the rebuilt helper is given stUser and its callback
        // writes into btn_upload.
        if (TakeCameraUpload.hasState(savedInstanceState)) {
            doTakeCamera(null);// 只重新创建上传工具，不打开相机或相册
            takeCameraUpload.restoreState(savedInstanceState);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 相机或相册在前台时本界面可能被系统重建，保存拍照路径，重建后继续裁剪上传
        if (takeCameraUpload != null) {
            takeCameraUpload.saveState(outState);
        }
    }

    private void viewinit() {
        // This user supplies team_id, user_id and tokey to submit and is also handed to the upload
        // helper.
        stUser = MyApplication.getInstance().getUser_2();

        findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener()
            {public void onClick(View v) {finish();}});

        TextView navTitle = (TextView) findViewById(R.id.navTitle);
        navTitle.setText("发布活动");

        Button navBtnShare = (Button) findViewById(R.id.navBtnShare);
        navBtnShare.setVisibility(View.GONE);

        Button navBtnSubmit = (Button) findViewById(R.id.navBtnSubmit);
        navBtnSubmit.setVisibility(View.VISIBLE);
        navBtnSubmit.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {

                // Checks run in this order and the first failure shows its message and stops;
                // address and picture are not required.
                if(category_id==0){
                    Global.Message(FindTeamActUpdateActivity.this,"请选择分类");
                }else if(Global.isEmpty(txt_title.getText().toString().trim())){
                    Global.Message(FindTeamActUpdateActivity.this,"标题不能为空!");
                }else if(Global.isEmpty(txt_content.getText().toString().trim())){
                    Global.Message(FindTeamActUpdateActivity.this,"内容不能为空!");
                }else if(Global.isEmpty(txt_start_time.getText().toString().trim())){
                    Global.Message(FindTeamActUpdateActivity.this,"开始时间不能为空!");
                }else if(Global.isEmpty(txt_end_time.getText().toString().trim())){
                    Global.Message(FindTeamActUpdateActivity.this,"结束时间不能为空!");
                }else{
                    submit();
                }
            }
        });

        btn_category = (EditText) findViewById(R.id.btn_category);
        btn_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FindTeamActUpdateActivity.this,FindTeamActCategoryActivity.class);
                // Sends the current choice under id; the picked id and title come back through
                // onActivityResult as SELECT_CATEGORY.
                intent.putExtra("id", category_id);
                startActivityForResult(intent, SELECT_CATEGORY);
            }
        });


        btn_upload = (ImageView) findViewById(R.id.btn_upload);
        btn_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reports a type string, and doTakeCamera uses it to choose between the
                // camera and the gallery.
                CameraDialog cameraDialog = new CameraDialog(FindTeamActUpdateActivity.this,new CameraDialog.OnCustomDialogListener() {
                    @Override
                    public void back(String types) {
                        doTakeCamera(types);
                    }
                });
                cameraDialog.show();
            }
        });

        txt_title = (EditText) findViewById(R.id.txt_title);
        txt_start_time = (EditText) findViewById(R.id.txt_start_time);
        txt_end_time = (EditText) findViewById(R.id.txt_end_time);
        checkbox_free_1 = (CheckBox)findViewById(R.id.checkbox_free_1);
        checkbox_free_2 = (CheckBox)findViewById(R.id.checkbox_free_2);
        // The two boxes act as a radio pair: a click always leaves the clicked box checked and
        // green, even if the click had just unchecked it, and clears the other box.
        checkbox_free_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                is_free = 0;
                checkbox_free_2.setChecked(false);
                checkbox_free_2.setTextColor(getResources().getColor(R.color.input_hit_color));
                checkbox_free_1.setChecked(true);
                checkbox_free_1.setTextColor(getResources().getColor(R.color.green));
            }
        });
        checkbox_free_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                is_free = 1;
                checkbox_free_1.setChecked(false);
                checkbox_free_1.setTextColor(getResources().getColor(R.color.input_hit_color));
                checkbox_free_2.setChecked(true);
                checkbox_free_2.setTextColor(getResources().getColor(R.color.green));
            }
        });

        txt_content = (EditText) findViewById(R.id.txt_content);
        txt_address = (EditText) findViewById(R.id.txt_address);

        txt_start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("time1");
                // timeType tells updateDateTimeDiaplay which field receives the result; both
                // fields start the same flow with the date dialog (id 0).
                timeType = 0;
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
    }


    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;

    private int timeType=0;

    /**
     * Non-null while a pick is in progress, so the null checks keep repeated taps from stacking
     * dialogs; both references are cleared on cancel or after the time is set.
     */
    private DatePickerDialog datePickerDialog = null;

    private TimePickerDialog timePickerDialog = null;

    /**
     * Case 0 opens the date dialog and case 1 the time dialog, each only if that dialog is not
     * already held; any other id does nothing.
     */
    protected Dialog SeclctDateOftime(int id) {
        switch (id) {
            case 0:
                if (datePickerDialog == null) {
                    datePickerDialog = new DatePickerDialog(this,
                            onDateSetListener, mYear, mMonth - 1, mDay);
                    datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            datePickerDialog = null;
                        }
                    });
                    datePickerDialog.show();
                }
                break;

            case 1:
                if (timePickerDialog == null) {
                    timePickerDialog = new TimePickerDialog(this,
                            onTimeSetListener, mHour, mMinute, true);
                    // The date dialog reference is kept until the whole pick ends, so cancelling
                    // at the time step must clear both, or date taps would be ignored from then
                    // on.
                    timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            datePickerDialog = null;
                            timePickerDialog = null;
                        }
                    });
                    timePickerDialog.show();
                }
                break;
        }
        return null;
    }

    private TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        // Choosing a time ends the pick and writes the combined value.
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mHour = hourOfDay;
            mMinute = minute;
            updateDateTimeDiaplay();
        }
    };

    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

        // Stores the chosen date with the month made 1-based again, then chains into the time
        // dialog. Cancelling the date dialog leaves the fields untouched.
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear + 1;
            mDay = dayOfMonth;
            SeclctDateOftime(1);
        }
    };

    /**
     * Zero-pads each part to two digits: mMonth 3, mDay 7, mHour 9, mMinute 5 become "03", "07",
     * "09" and "05".
     */
    private void updateDateTimeDiaplay() {
        String datetime = "";

        String _Year = mYear+"";
        String _mMonth = "";
        if(mMonth<10){
            _mMonth = "0" + mMonth;
        }else{
            _mMonth = mMonth+"";
        }
        String _mDay = "";
        if(mDay<10){
            _mDay = "0" + mDay;
        }else{
            _mDay = mDay+"";
        }
        String _mHour = "";
        if(mHour<10){
            _mHour = "0" + mHour;
        }else{
            _mHour = mHour+"";
        }
        String _mMinute = "";
        if(mMinute<10){
            _mMinute = "0" + mMinute;
        }else{
            _mMinute = mMinute+"";
        }

        // Produces a year-month-day hour:minute string; nothing here checks that the end time
        // falls after the start time.
        datetime = _Year+"-"+_mMonth+"-"+_mDay+" "+_mHour + ":" + _mMinute;
        if(timeType==0){
            txt_start_time.setText(datetime);
        }else if(timeType==1){
            txt_end_time.setText(datetime);
        }

        // Clearing both lets the next tap open fresh dialogs seeded with the values just chosen.
        datePickerDialog = null;
        timePickerDialog = null;
    }

    private void doTakeCamera(String types) {
        // Without mounted external storage only a message is shown and takeCameraUpload is left as
        // it was.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Global.Message(this,"没有SD卡");
        } else {
            // Passed to the helper as a 100 by 100 image size.
            int ImageSize[] = {100,100};
            takeCameraUpload = new TakeCameraUpload(this,this, stUser, ImageSize, 0, new TakeCameraUpload.OnCustomBackListener() {
                @Override
                public void back(String picurl,Bitmap bitmap) {
                    // Stores the uploaded picture's URL for submit and shows the bitmap as a
                    // preview on the upload button.
                    pic = picurl;
                    btn_upload.setImageBitmap(bitmap);
                }
            });
            // A null type, as passed from onCreate, matches neither branch, so only the helper is
            // built.
            if (types == "camera") {
                takeCameraUpload.doTakeCamera();
            } else if (types == "photo") {
                takeCameraUpload.doTakePhoto();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled camera or picker, are ignored for
        // every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAMERA_WITH_DATA: {
                    takeCameraUpload.startPhotoZoom();
                    break;
                }
                case PHOTO_PICKED_WITH_DATA: {
                    takeCameraUpload.startPhotoZoom2(data.getData());
                    break;
                }
                case CORP_WITH_DATA: {
                    // The crop result is uploaded only when it carries data.
                    if(data!=null){
                        takeCameraUpload.upload(data);
                    }
                    break;
                }
                case SELECT_CATEGORY: {
                    // A missing id reads as 0, which leaves category_id unset and the label
                    // unchanged.
                    category_id = data.getIntExtra("id",0);
                    if(category_id!=0){
                        btn_category.setText(data.getStringExtra("title"));
                    }
                    break;
                }
            }
        }
    }

    private void submit(){
        ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this, 1);
        progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject jsonObject) {
                // A null or empty reply counts as a network error. A "success" status returns
                // RESULT_OK and closes the screen; any other status shows the server's msg. A
                // JSONException is only printed, so the user sees nothing.
                if(jsonObject!=null && jsonObject.length()>0){
                    try {
                        if(jsonObject.getString("status").equals("success")){
                            setResult(Activity.RESULT_OK);
                            finish();
                        }else{
                            Global.Message(FindTeamActUpdateActivity.this,jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Global.MakeText(FindTeamActUpdateActivity.this,"网络异常，请联系管理员!");
                }
            }
        });
        List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
        // Numbers are turned into strings with + "", and text fields are trimmed before sending.
        params.add(new BasicNameValuePair("team_id",stUser.getTeamId()+""));
        params.add(new BasicNameValuePair("user_id",stUser.getUserId()+""));
        params.add(new BasicNameValuePair("tokey",stUser.getTokey()));
        params.add(new BasicNameValuePair("act_id",act_id+""));
        params.add(new BasicNameValuePair("types",category_id+""));
        params.add(new BasicNameValuePair("title",txt_title.getText().toString().trim()+""));
        // Null when no picture was uploaded.
        params.add(new BasicNameValuePair("pic",pic));
        params.add(new BasicNameValuePair("start_time",txt_start_time.getText().toString().trim()+""));
        params.add(new BasicNameValuePair("end_time",txt_end_time.getText().toString().trim()+""));
        params.add(new BasicNameValuePair("is_free",is_free+""));
        params.add(new BasicNameValuePair("content",txt_content.getText().toString().trim()+""));
        params.add(new BasicNameValuePair("address",txt_address.getText().toString().trim()+""));
        progressTaskHttpPost.setParams(params);
        // The post runs in the background, and its reply arrives in the onComplete listener set
        // above.
        progressTaskHttpPost.execute(new String[]{"https://api.app.example/?m=find&a=act_update"});
    }
}
