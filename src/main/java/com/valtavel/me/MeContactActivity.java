/*
 * Shows the signed-in user's contact details and lets four of them be edited. On creation it reads
 * the stored user, binds the five text views and requests the user's record from the server. The
 * reply fills the mobile, email, qq, weixin and weibo views. Tapping an editable row opens a
 * one-field editor for a result. A successful return re-fetches the record and marks the screen as
 * edited, and the back button then reports this to the caller as RESULT_OK.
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
import com.valtavel.image.ImageLoader;
import com.valtavel.layout.TeamFormOneTextEdit;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MeContactActivity extends BaseActivity {

    private StUser stUser = null;
    /**
     * Becomes true after the first successful edit and is never reset, so from then on the back
     * button always returns RESULT_OK.
     */
    private boolean isEdit = false;

    TextView txt_mobile;
    TextView txt_email;
    TextView txt_qq;
    TextView txt_weixin;
    TextView txt_weibo;
    private String f_icon;
    private ImageLoader imageLoader;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.me_contact);
        // Loaded synchronously before viewinit, because readData, called at the end of viewinit,
        // reads the user's ids and token.
        stUser = MyApplication.getInstance().getUser_2();
        imageLoader = new ImageLoader(this);
        viewinit();
    }

    private void viewinit() {
        TextView title = (TextView) findViewById(R.id.navTitle);
        title.setText("联系方式");
        findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isEdit){
                    // Without an edit no result is set, so the caller sees RESULT_CANCELED.
                    setResult(RESULT_OK);
                }
                MeContactActivity.this.finish();
            }
        });

        Button navBtnShare = (Button) findViewById(R.id.navBtnShare);
        // INVISIBLE hides the share button but keeps its space in the bar, unlike GONE.
        navBtnShare.setVisibility(View.INVISIBLE);

        txt_mobile = (TextView) findViewById(R.id.txt_mobile);
        txt_email = (TextView) findViewById(R.id.txt_email);
        txt_qq = (TextView) findViewById(R.id.txt_qq);
        txt_weixin = (TextView) findViewById(R.id.txt_weixin);
        txt_weibo = (TextView) findViewById(R.id.txt_weibo);

        readData();
    }

    public void readData(){
        ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this, 0);
        progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
            public void onComplete(JSONObject jsonObject) {
                // A null or empty reply only shows a network-error toast. A non-success status
                // shows the server's msg.
                if(jsonObject != null && jsonObject.length() > 0){
                    try {
                        if (jsonObject.getString("status").equals("success")) {
                            // Keys are read in order. A missing key throws JSONException, which
                            // leaves the earlier views updated and the later ones unchanged.
                            JSONObject clutesObject = new JSONObject(jsonObject.getString("data"));

                            txt_mobile.setText(clutesObject.getString("mobile"));
                            txt_email.setText(clutesObject.getString("email"));
                            txt_qq.setText(clutesObject.getString("qq"));
                            txt_weixin.setText(clutesObject.getString("weixin"));
                            txt_weibo.setText(clutesObject.getString("weibo"));

                        }else  {
                            Global.Message(MeContactActivity.this, jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Global.MakeText(MeContactActivity.this, "网络异常，请联系管理员!");
                }
            }
        });
        List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("team_id", ""+stUser.getTeamId()));
        params.add(new BasicNameValuePair("user_id", ""+stUser.getUserId()));
        params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
        // for_user_id equals user_id, so this asks the same endpoint as the profile page for the
        // user's own record.
        params.add(new BasicNameValuePair("for_user_id", ""+stUser.getUserId()));
        progressTaskHttpPost.setParams(params);
        progressTaskHttpPost.execute(new String[]{"https://api.zxb.example/?m=team&a=user_info"});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1001 with RESULT_OK triggers a reload. A cancelled editor or any other
        // request code changes nothing.
        if (resultCode == RESULT_OK){
            switch (requestCode){
                case 1001:
                    isEdit = true;
                    readData();
                    break;
            }
        }
    }

    public void onMeClick(View view) {
        // Dispatches on the id of the tapped row. Each case opens the same editor with is_update
        // 1, a title, the field key to update and the current trimmed text as the starting value.
        // All cases use request code 1001, so onActivityResult handles them alike. The mobile
        // field has no case here, so it is display-only, and unknown ids do nothing.
        switch (view.getId()){
            case R.id.lin_email:
                Intent intent_email = new Intent(this, TeamFormOneTextEdit.class);
                intent_email.putExtra("is_update", 1);
                intent_email.putExtra("nav_title","邮箱");
                intent_email.putExtra("field","email");
                intent_email.putExtra("value",txt_email.getText().toString().trim());
                startActivityForResult(intent_email, 1001);
                break;
            case R.id.lin_qq:
                Intent intent_qq = new Intent(this, TeamFormOneTextEdit.class);
                intent_qq.putExtra("is_update", 1);
                intent_qq.putExtra("nav_title","QQ");
                intent_qq.putExtra("field","qq");
                intent_qq.putExtra("value",txt_qq.getText().toString().trim());
                startActivityForResult(intent_qq, 1001);
                break;
            case R.id.lin_weixin:
                Intent intent_weixin = new Intent(this, TeamFormOneTextEdit.class);
                intent_weixin.putExtra("is_update", 1);
                intent_weixin.putExtra("nav_title","微信");
                intent_weixin.putExtra("field","weixin");
                intent_weixin.putExtra("value",txt_weixin.getText().toString().trim());
                startActivityForResult(intent_weixin, 1001);
                break;
            case R.id.lin_weibo:
                Intent intent_weibo = new Intent(this, TeamFormOneTextEdit.class);
                intent_weibo.putExtra("is_update", 1);
                intent_weibo.putExtra("nav_title","微博");
                intent_weibo.putExtra("field","weibo");
                intent_weibo.putExtra("value",txt_weibo.getText().toString().trim());
                startActivityForResult(intent_weibo, 1001);
                break;
        }
    }
}
