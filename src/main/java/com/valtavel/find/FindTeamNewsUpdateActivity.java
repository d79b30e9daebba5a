/*
 * Lets the user pick a category, enter a title and content for a team news item, attach pictures
 * taken with the camera or picked from the gallery, and post it all to the server. The picture
 * list mList is shared with UploadPicAdapter and always ends with an "upload" placeholder that
 * opens the camera dialog, while any other entry opens a full-size viewer whose OK result deletes
 * it. Camera, gallery and crop results come back through onActivityResult and are passed to the
 * current TakeCameraUpload, whose callback inserts the uploaded picture's URL into mList. On
 * submit the three fields are checked, then sent in one HTTP POST with the picture URLs joined by
 * "|", and the screen closes with RESULT_OK on success.
 */
package com.valtavel.find;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.layout.MyGridView;
import com.valtavel.layout.ShowBigImage;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.CameraDialog;
import com.valtavel.tools.Global;
import com.valtavel.tools.TakeCameraUpload;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FindTeamNewsUpdateActivity extends BaseActivity {
    /**
     * Request codes for startActivityForResult; the three picture codes route camera, gallery and
     * crop results to takeCameraUpload in onActivityResult.
     */
    private static final int SHOW_IMAGE_DEL = 1001;
    private static final int SELECT_CATEGORY = 1002;
    private static final int CORP_WITH_DATA = 100;
    private static final int CAMERA_WITH_DATA = 1688;
    private static final int PHOTO_PICKED_WITH_DATA = 3021;
    private static final int EDIT_RESULT = 8888;
    private StUser stUser;
    /**
     * Read directly by uploadPicAdapter; the last entry is the "upload" placeholder added in
     * viewinit, and new pictures are inserted just before it.
     */
    private List<Pic> mList = new LinkedList<Pic>();
    private UploadPicAdapter uploadPicAdapter;
    private TakeCameraUpload takeCameraUpload;
    private ImageLoader imageLoader;
    /**
     * Index of the last tapped grid cell, kept so a SHOW_IMAGE_DEL result knows which entry to
     * remove.
     */
    private int imgPosition;
    /**
     * Sent as is_pic; it becomes 1 once a picture upload finishes.
     */
    private int is_pic = 0;
    /**
     * Zero means no category has been chosen; it is updated from the category picker's result.
     */
    private int category_id = 0;
    private int news_id;
    private String types;

    MyGridView gridview;
    EditText btn_category, txt_title, txt_content;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both come from the launching intent and are sent unchanged with the post; news_id
        // defaults to 0 when the extra is absent.
        types = this.getIntent().getStringExtra("types");
        news_id = this.getIntent().getIntExtra("news_id", 0);
        setContentView(R.layout.find_team_news_update);
        imageLoader = new ImageLoader(this);

        viewinit();
        // The placeholder index is passed as the position, so a crop flow resumed after recreation
        // updates the grid the same way as a fresh one.
        if (TakeCameraUpload.hasState(savedInstanceState)) {
            doTakeCamera(mList.size() - 1, null);// 只重新创建上传工具，不打开相机或相册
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
        stUser = MyApplication.getInstance().getUser_2();

        findViewById(R.id.navBtnBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        TextView navTitle = (TextView) findViewById(R.id.navTitle);
        navTitle.setText("添加" + this.getIntent().getStringExtra("nav_title"));

        Button navBtnShare = (Button) findViewById(R.id.navBtnShare);
        navBtnShare.setVisibility(View.GONE);

        Button navBtnSubmit = (Button) findViewById(R.id.navBtnSubmit);
        navBtnSubmit.setVisibility(View.VISIBLE);
        navBtnSubmit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Checks run in order and stop at the first blank field, so only one message
                // shows; submit runs only when all three fields have non-blank text.
                if (Global.isEmpty(btn_category.getText().toString().trim())) {
                    Global.Message(FindTeamNewsUpdateActivity.this, "请选择分类");
                    return;
                }
                if (Global.isEmpty(txt_title.getText().toString().trim())) {
                    Global.Message(FindTeamNewsUpdateActivity.this, "标题不能为空!");
                    return;
                }
                if (Global.isEmpty(txt_content.getText().toString().trim())) {
                    Global.Message(FindTeamNewsUpdateActivity.this, "内容不能为空!");
                    return;
                }
                submit();
            }
        });

        btn_category = (EditText) findViewById(R.id.btn_category);
        // The category field acts as a button, passing the current category_id and types so the
        // picker knows the present choice.
        btn_category.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FindTeamNewsUpdateActivity.this, FindTeamNewsCategoryActivity.class);
                intent.putExtra("id", category_id);
                intent.putExtra("types", types);
                FindTeamNewsUpdateActivity.this.startActivityForResult(intent, SELECT_CATEGORY);
            }
        });

        txt_title = (EditText) findViewById(R.id.txt_title);
        txt_content = (EditText) findViewById(R.id.txt_content);

        // Placeholder cell; it must stay last because getPics skips the final entry and new
        // pictures are inserted just before it.
        Pic pic = new Pic();
        pic.setId(0);
        pic.setType("upload");
        pic.setIcon("");
        pic.setTitle("");
        pic.setBitmap(null);
        mList.add(pic);

        uploadPicAdapter = new UploadPicAdapter(this, mList);
        gridview = (MyGridView) findViewById(R.id.gridview);
        gridview.setAdapter(uploadPicAdapter);
        gridview.setOnItemClickListener(listviewOnItemClickHandler);
    }

    OnItemClickListener listviewOnItemClickHandler = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
            String type = mList.get(position).getType().toString();
            String icon = mList.get(position).getIcon().toString();

            imgPosition = position;

            // Only the placeholder opens the camera dialog; any other cell opens the viewer, and a
            // RESULT_OK from it deletes that picture.
            if (type.equals("upload")) {
                CameraDialog cameraDialog = new CameraDialog(FindTeamNewsUpdateActivity.this, new CameraDialog.OnCustomDialogListener() {
                    @Override
                    public void back(String types) {
                        doTakeCamera(position, types);
                    }
                });
                cameraDialog.show();
            } else {
                Intent intent = new Intent(FindTeamNewsUpdateActivity.this, ShowBigImage.class);
                intent.putExtra("icon", icon);
                FindTeamNewsUpdateActivity.this.startActivityForResult(intent, SHOW_IMAGE_DEL);
            }
        }
    };

    /**
     * Builds a fresh TakeCameraUpload that later activity results are forwarded to; the types
     * value chooses whether the camera or the gallery starts, and null starts neither.
     */
    private void doTakeCamera(int position, String types) {
        String status = Environment.getExternalStorageState();
        // Without mounted external storage no uploader is created and the dialog choice is
        // dropped.
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            Global.Message(this, "没有SD卡");
            return;
        }

        int[] wh = {300, 300};
        takeCameraUpload = new TakeCameraUpload(this, this, stUser, wh, 0, new TakeCameraUpload.OnCustomBackListener() {
            @Override
            public void back(String picurl, Bitmap bitmap) {
                is_pic = 1;
                Pic pic = new Pic();
                pic.setId(4);
                pic.setType("bitmap");
                pic.setIcon(picurl);
                pic.setTitle("");
                pic.setBitmap(bitmap);
                // Inserting at size-1 keeps the placeholder last, so [upload] becomes [pic,
                // upload]. The cached view at position, the old placeholder slot, is then dropped
                // so that cell redraws as the picture, while the placeholder's new index has no
                // cache entry and is inflated afresh.
                mList.add(mList.size() - 1, pic);

                uploadPicAdapter.removeLast(position);
                uploadPicAdapter.notifyDataSetChanged();
            }
        });
        if (types == "camera") {
            takeCameraUpload.doTakeCamera();
        } else if (types == "photo") {
            takeCameraUpload.doTakePhoto();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_CATEGORY: {
                    // A returned id of 0 leaves the shown category text as it was.
                    category_id = data.getIntExtra("id", 0);
                    if (category_id != 0) {
                        btn_category.setText(data.getStringExtra("title"));
                    }
                }
                break;

                case SHOW_IMAGE_DEL:
                    // Removing an entry shifts every later index, so the whole view cache is
                    // cleared rather than a single slot.
                    mList.remove(imgPosition);
                    uploadPicAdapter.removeAll();
                    uploadPicAdapter.notifyDataSetChanged();
                    break;

                case CORP_WITH_DATA:
                    // The crop result carries the cropped image; the upload then completes through
                    // the callback set in doTakeCamera.
                    if (data != null)
                        takeCameraUpload.upload(data);
                    break;

                case CAMERA_WITH_DATA:
                    // No data from the intent is used here; takeCameraUpload crops from its own
                    // stored capture path, which is why that state is saved and restored.
                    takeCameraUpload.startPhotoZoom();
                    break;

                case PHOTO_PICKED_WITH_DATA:
                    // The gallery returns the chosen image's Uri, which is passed on for cropping.
                    takeCameraUpload.startPhotoZoom2(data.getData());
                    break;
            }
        }
    }

    /**
     * Joins the icon URLs of every entry except the trailing placeholder with "|" and no trailing
     * separator. For [a, b, upload], leng is 2, i=0 adds "a|" and i=1 adds "b", giving "a|b"; with
     * only the placeholder leng is 0 and the result is empty.
     */
    private String getPics() {
        String str = "";
        int leng = mList.size() - 1;
        for (int i = 0; i < leng; i++) {
            String icon = mList.get(i).getIcon().toString();
            if (i + 1 == leng) {
                str += icon;
            } else {
                str += icon + "|";
            }
        }
        return str;
    }

    /**
     * Posts the form and closes with RESULT_OK only when the reply's status is "success"; any
     * other status shows the server's msg, and a null or empty reply shows a network error. A
     * JSONException, such as a missing status key, is only printed and leaves the screen open.
     */
    private void submit() {
        ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this, 1);
        progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject json) {
                if (json != null && json.length() > 0) {
                    try {
                        if (json.getString("status").equals("success")) {
                            FindTeamNewsUpdateActivity.this.setResult(RESULT_OK);
                            FindTeamNewsUpdateActivity.this.finish();
                        } else {
                            Global.Message(FindTeamNewsUpdateActivity.this, json.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Global.MakeText(FindTeamNewsUpdateActivity.this, "网络异常，请联系管理员!");
                }
            }
        });

        List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
        // team_id, user_id and tokey come from the stUser loaded in viewinit.
        params.add(new BasicNameValuePair("team_id", "" + stUser.getTeamId()));
        params.add(new BasicNameValuePair("user_id", "" + stUser.getUserId()));
        params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
        params.add(new BasicNameValuePair("news_id", "" + news_id));
        params.add(new BasicNameValuePair("types", "" + types));
        params.add(new BasicNameValuePair("category_id", "" + category_id));
        params.add(new BasicNameValuePair("title", "" + txt_title.getText().toString().trim()));
        params.add(new BasicNameValuePair("content", "" + txt_content.getText().toString().trim()));
        params.add(new BasicNameValuePair("is_pic", "" + is_pic));
        params.add(new BasicNameValuePair("pics", getPics()));

        progressTaskHttpPost.setParams(params);
        progressTaskHttpPost.execute(new String[]{"https://api.newsapp.example/?m=find&a=news_update"});
    }
}
