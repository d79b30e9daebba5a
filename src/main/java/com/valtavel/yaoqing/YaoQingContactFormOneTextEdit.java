/*
 * Edits one text field of an invitation contact. onCreate reads the title, field name, current
 * value, invite id and update flag from the launching Intent, and viewinit fills the edit box and
 * wires the navigation buttons. The submit button posts the trimmed text to the contact_update
 * action. If the text is blank, only a toast is shown and nothing is sent. On a success status the
 * activity returns RESULT_OK with the field name under key and the new text under value, so the
 * caller can update its own copy; any other status shows the server's msg and keeps the screen
 * open.
 */
package com.valtavel.yaoqing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class YaoQingContactFormOneTextEdit	extends BaseActivity{
	 private StUser stUser = null;
	 /**
	  * Greater than zero picks the update wording for the title; zero, which is also the default
	  * when the extra is absent, picks the add wording.
	  */
	 private int isUpdate=0;
	 private String nav_title=null;
	 private String field=null;
	 private String value=null;
	 private String invite_id=null;
	 /**
	  * submit appends this query to the API host; the two sibling time editors post to the same
	  * action.
	  */
	 private String basePostUrl="?m=invite&a=contact_update";
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.form_one_text);
	  isUpdate=getIntent().getIntExtra("is_update", 0);
	  nav_title=getIntent().getStringExtra("nav_title");
	  field=getIntent().getStringExtra("field");
	  value=getIntent().getStringExtra("value");
	  invite_id=getIntent().getStringExtra("invite_id");
	  // Supplies the team_id, user_id and tokey that submit sends with every post.
	  stUser = MyApplication.getInstance().getUser_2();
	  viewinit();
	 }

	 EditText editText;
	 private void viewinit(){
	  final TextView navTitle = (TextView) this.findViewById(R.id.navTitle);
	  if(isUpdate>0){
	   navTitle.setText("更新"+nav_title);
	  }else{
	   navTitle.setText("添加"+nav_title);
	  }
	  
	  editText=(EditText) this.findViewById(R.id.editText);
	  editText.setHint("请输入"+nav_title);
	  // Pre-fills the box with the value passed in, so an update starts from the current text.
	  editText.setText(value);
	  this.findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
	   @Override
	   public void onClick(View v) {
	    YaoQingContactFormOneTextEdit.this.finish();
	   }
	  });
	  Button btn_share = (Button) this.findViewById(R.id.navBtnShare);
	  btn_share.setVisibility(View.GONE);
	  Button btn_submit = (Button) this.findViewById(R.id.navBtnSubmit);
	  btn_submit.setVisibility(View.VISIBLE);
	  btn_submit.setOnClickListener(new View.OnClickListener() {
	   @Override
	   public void onClick(View v) {
	    // The trimmed text overwrites value, so the Intent returned on success holds exactly what
	    // was posted.
	    value=editText.getText().toString().trim();
	    if (Global.isEmpty(value)) {
	     Global.MakeText(YaoQingContactFormOneTextEdit.this, nav_title+"不能为空!");
	    } else {
	     submit();
	    }
	   }
	  });
	 }
	 
	 private void submit(){
	  ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(YaoQingContactFormOneTextEdit.this,1);
	  progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
	   public void onComplete(JSONObject jsonObject) {
	    // A null or empty JSON object is treated as a network failure and only produces a toast.
	    if(jsonObject!=null && jsonObject.length() > 0){
	     try {
	      if(jsonObject.getString("status").equals("success")) {
	       Intent intent=new Intent();
	       intent.putExtra("key", field);
	       intent.putExtra("value", value);
	       YaoQingContactFormOneTextEdit.this.setResult(Activity.RESULT_OK, intent);
	       YaoQingContactFormOneTextEdit.this.finish();
	      } else {
	       Global.Message(YaoQingContactFormOneTextEdit.this, jsonObject.getString("msg"));
	      }
	     }catch(JSONException e) {
	      e.printStackTrace();
	     }
	    } else {
	     Global.MakeText(YaoQingContactFormOneTextEdit.this, "网络异常，请联系管理员!");
	    }
	   }
	  });
	  List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
	  // The ids are turned into strings by concatenating them onto an empty string.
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
