/*
 * Shows one activity's detail screen. onCreate reads the activity id and creator id from the
 * launching Intent and builds the views. readData then posts the signed-in user's team id, user id
 * and tokey, together with act_id, to the act_detail endpoint. The reply fills the texts and
 * images. It also decides what the submit button does, based on whether the viewer is the creator
 * and on the activity status, and it hands the joined-user array to readJoin, which fills mList
 * and the grid. delete, quit and app post the same four parameters to their own endpoints and, on
 * success, set RESULT_OK and close the screen.
 */
package com.valtavel.find;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.layout.MyGridView;
import com.valtavel.layout.TopRightMenuAdapter;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.team.TeamUserDetailActivity;
import com.valtavel.tools.Global;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindTeamActDetailActivity extends BaseActivity {

	/**
	 * Signed-in user, read once in onCreate. Its team id, user id and tokey are sent with every
	 * request, so it must be set before readData runs.
	 */
	private StUser stUser = null;

	ImageView img_pic, img_user_icon;
	TextView txt_title, txt_app_num, txt_added_date, txt_user_name,
			txt_content, txt_address;
	Button btn_submit;
	MyGridView appgridview;

	private ImageLoader imageLoader;

	/**
	 * Joined users shown in the grid. readJoin appends to it and the grid click handler indexes it
	 * by position, so the list order must match the adapter order.
	 */
	private List<Pic> mList = new LinkedList<Pic>();
	ActAppAdapter actAppAdapter;
	private String act_id;
	private TopRightMenuAdapter topRightMenuAdapter;
	ListView listViewMenu;
	/**
	 * Creator of the activity, taken from the Intent. It is compared with the signed-in user's id
	 * to decide whether the button deletes, and it is the id sent when the creator icon is tapped.
	 */
	private int user_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.find_team_act_fujin_detail);
		stUser = MyApplication.getInstance().getUser_2();

		act_id = this.getIntent().getStringExtra("act_id");
		// The user_id extra must be put as a decimal String such as "42". If it is missing, or
		// stored as an int, getStringExtra gives null and parseInt throws NumberFormatException.
		user_id = Integer.parseInt(this.getIntent().getStringExtra("user_id"));

		TextView navTitle = (TextView) findViewById(R.id.navTitle);
		navTitle.setText(this.getIntent().getStringExtra("nav_title"));

		View navBtnBack = findViewById(R.id.navBtnBack);
		navBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FindTeamActDetailActivity.this.finish();
			}
		});

		Button navBtnShare = (Button) findViewById(R.id.navBtnShare);
		navBtnShare.setVisibility(View.INVISIBLE);

		viewinit();
	}

	private void viewinit() {

		appgridview = (MyGridView) findViewById(R.id.appgridview);
		img_pic = (ImageView) findViewById(R.id.img_pic);
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_added_date = (TextView) findViewById(R.id.txt_added_date);
		txt_address = (TextView) findViewById(R.id.txt_address);
		txt_app_num = (TextView) findViewById(R.id.txt_app_num);
		txt_content = (TextView) findViewById(R.id.txt_content);
		img_user_icon = (ImageView) findViewById(R.id.img_user_icon);
		txt_user_name = (TextView) findViewById(R.id.txt_user_name);
		btn_submit = (Button) findViewById(R.id.btn_submit);

		findViewById(R.id.btn_view_app).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});
		// The loader is created before readData so that the response callback can use it for both
		// the activity picture and the creator icon.
		imageLoader = new ImageLoader(FindTeamActDetailActivity.this);
		readData();
	}

	private void readJoin(JSONArray jsonArray) {
		// An absent or empty array leaves mList empty and sets no adapter and no click handler, so
		// the grid stays blank.
		if (jsonArray != null && jsonArray.length() > 0) {
			try {
				JSONObject jsonObject;
				Pic pic;

				int n = jsonArray.length();
				for (int i = 0; i < n; i++) {

					jsonObject = jsonArray.getJSONObject(i);
					pic = new Pic();
					// Each joined user becomes a Pic whose id is the user id and whose title is
					// the real name; the grid click handler reads these two values back.
					pic.setId(jsonObject.getInt("user_id"));
					pic.setType("");
					pic.setIcon(jsonObject.getString("icon"));
					pic.setTitle(jsonObject.getString("truename"));
					pic.setBitmap(null);
					mList.add(pic);

				}

				actAppAdapter = new ActAppAdapter(FindTeamActDetailActivity.this,
						mList);
				appgridview.setAdapter(actAppAdapter);
				appgridview.setOnItemClickListener(listviewOnItemClickHandler);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void readData() {
		ProgressTaskHttpPost postTask = new ProgressTaskHttpPost(
				FindTeamActDetailActivity.this, 0);
		postTask.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {

			@Override
			public void onComplete(JSONObject result) {
				if (result != null && result.length() > 0) {
					try {
						// Only the exact status "success" fills the screen; any other status shows
						// the server's msg instead.
						if (result.getString("status").equals("success")) {
							// data, user_info and app_list are read as strings and parsed again.
							// This works whether the server sends them as nested JSON or as JSON
							// text.
							JSONObject data = new JSONObject(result
									.getString("data"));

							imageLoader
									.DisplayImage(data.getString("pic"), img_pic);
							txt_title.setText(data.getString("title"));

							// Start and end times are shown on one line joined by a separator
							// character, so the two values must already be display-ready strings.
							txt_added_date
									.setText(data.getString("start_time")
											+ "至"
											+ data.getString("end_time"));
							txt_address.setText(data.getString("address"));
							txt_app_num.setText("参加的人 ("
									+ data.getString("app_num") + ")");
							txt_content.setText(data.getString("content"));

							JSONObject user_info = new JSONObject(
									data.getString("user_info"));
							final String truename = user_info
									.getString("truename");

							// The icon click sends the creator id from the Intent, not an id from
							// user_info, together with the name read from user_info.
							img_user_icon
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											Intent intent = new Intent(
													FindTeamActDetailActivity.this,
													TeamUserDetailActivity.class);
											intent.putExtra("user_id", user_id
													+ "");
											intent.putExtra("truename",
													truename);
											startActivity(intent);
										}
									});
							imageLoader
									.DisplayImage(user_info.getString("icon"),
											img_user_icon);
							txt_user_name.setText(user_info
									.getString("truename"));

							String act_status = data.getString("status");
							
							// The creator may delete the activity; others join, quit or see it expired
							if(stUser.getUserId() == user_id){
								btn_submit.setText("删除该活动");
								btn_submit.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										delete();
										
									}
								});
							}else{
								// Status "2" offers quitting. Status "3" only relabels the button
								// and wires no handler. Any other value keeps the layout's label
								// and wires joining through app.
								if (act_status.equals("2")) {
									btn_submit.setText("退出活动");
									btn_submit
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													quit();
												}
											});
								} else if (act_status.equals("3")) {
									btn_submit.setText("活动已过期");
								} else {
									btn_submit
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													app();
												}
											});
								}	
							}
							

							// The joined list is read last, so a missing field anywhere above
							// skips it along with the remaining UI updates.
							readJoin(new JSONArray(data.getString("app_list")));
						} else {
							Global.Message(FindTeamActDetailActivity.this,
									result.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A null or empty reply is treated as a network failure and only a toast is
					// shown.
					Global.MakeText(FindTeamActDetailActivity.this,
							"网络异常，请联系管理员!");
				}
			}
		});
		// Parameters go as form pairs. Numeric ids become strings by appending an empty string,
		// e.g. team id 7 is sent as "7".
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("act_id", act_id));
		postTask.setParams(params);
		postTask.execute("https://api.app.example/?m=find&a=act_detail");
	}

	/**
	 * Created with the instance, so it exists before readJoin attaches it. The position maps
	 * straight to mList because the adapter was built from that same list.
	 */
	AdapterView.OnItemClickListener listviewOnItemClickHandler = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(FindTeamActDetailActivity.this,
					TeamUserDetailActivity.class);
			intent.putExtra("user_id", mList.get(position).getId() + "");
			intent.putExtra("truename", mList.get(position).getTitle()
					.toString());
			startActivity(intent);

		}
	};

	/**
	 * Asks the server to delete the activity. On success it returns RESULT_OK so the launching
	 * screen can tell that something changed, then closes.
	 */
	private void delete() {
		ProgressTaskHttpPost postTask = new ProgressTaskHttpPost(
				FindTeamActDetailActivity.this, 1);
		postTask.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {

			@Override
			public void onComplete(JSONObject result) {
				if (result != null && result.length() > 0) {
					try {
						if (result.getString("status").equals("success")) {
							Global.MakeText(FindTeamActDetailActivity.this,
									"删除成功");
							FindTeamActDetailActivity.this
									.setResult(RESULT_OK);
							FindTeamActDetailActivity.this.finish();
						} else {
							Global.Message(FindTeamActDetailActivity.this,
									result.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Global.MakeText(FindTeamActDetailActivity.this,
							"网络异常，请联系管理员!");
				}
			}
		});
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("act_id", act_id));
		postTask.setParams(params);
		postTask.execute("https://api.app.example/?m=find&a=act_delete");
	}

	/**
	 * Leaves the activity using the same four parameters as delete. Success also ends with
	 * RESULT_OK and finish; failure shows the server's msg and keeps the screen open.
	 */
	private void quit() {
		ProgressTaskHttpPost postTask = new ProgressTaskHttpPost(
				FindTeamActDetailActivity.this, 1);
		postTask.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {

			@Override
			public void onComplete(JSONObject result) {
				if (result != null && result.length() > 0) {
					try {
						if (result.getString("status").equals("success")) {
							Global.MakeText(FindTeamActDetailActivity.this,
									"退出成功");
							FindTeamActDetailActivity.this
									.setResult(RESULT_OK);
							FindTeamActDetailActivity.this.finish();
						} else {
							Global.Message(FindTeamActDetailActivity.this,
									result.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Global.MakeText(FindTeamActDetailActivity.this,
							"网络异常，请联系管理员!");
				}
			}
		});
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("act_id", act_id));
		postTask.setParams(params);
		postTask.execute("https://api.app.example/?m=find&a=act_quit");
	}

	/**
	 * Signs the user up for the activity. The request and reply handling match quit; only the
	 * endpoint and the success text differ.
	 */
	private void app() {
		ProgressTaskHttpPost postTask = new ProgressTaskHttpPost(
				FindTeamActDetailActivity.this, 1);
		postTask.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {

			@Override
			public void onComplete(JSONObject result) {
				if (result != null && result.length() > 0) {
					try {
						if (result.getString("status").equals("success")) {
							Global.MakeText(FindTeamActDetailActivity.this,
									"报名成功");
							FindTeamActDetailActivity.this
									.setResult(RESULT_OK);
							FindTeamActDetailActivity.this.finish();
						} else {
							Global.Message(FindTeamActDetailActivity.this,
									result.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Global.MakeText(FindTeamActDetailActivity.this,
							"网络异常，请联系管理员!");
				}
			}
		});
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		params.add(new BasicNameValuePair("act_id", act_id));
		postTask.setParams(params);
		postTask.execute("https://api.app.example/?m=find&a=act_app");
	}
}
