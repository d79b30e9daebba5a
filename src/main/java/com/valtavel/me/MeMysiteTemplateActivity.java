/*
 * Shows a grid of templates with pictures and lets the user pick one. onCreate builds an empty
 * list, binds the adapter and calls readData. readData posts the user's team id, user id and token
 * with the current page number, and appends each returned template to mData. The item the server
 * marks with status "1" becomes currentId, the checked position on which the adapter draws a tick.
 * Tapping a cell moves currentId and calls submit, which posts that template's id. onRefresh and
 * onLoadMore reset or advance the page number and reuse readData, with flags telling it whether to
 * clear the list first.
 */
package com.valtavel.me;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavel.afinal.FinalBitmap;
import com.valtavel.app.BaseActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.layout.DragListView;
import com.valtavel.net.ProgressTaskHttpPost;
import com.valtavel.sqlite.StUser;
import com.valtavel.tools.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeMysiteTemplateActivity extends BaseActivity implements DragListView.OnRefreshLoadingMoreListener {
	GridView gridview;
	MyAdapter adapter;

	private StUser stUser = null;
	/**
	 * Backing rows for the grid. Each map holds id, title, status and pic strings, and rows from
	 * later pages are appended after earlier ones.
	 */
	private List<Map<String, Object>> mData;

	/**
	 * Set by onRefresh and onLoadMore and cleared in the response callback. isRefresh also makes
	 * readData empty the list before sending the request.
	 */
	private boolean isRefresh = false;
	private boolean isLoadMore = false;
	/**
	 * Page number starting at 1 and sent as the p query parameter. It is stepped back when a later
	 * page comes back empty.
	 */
	private int currenPage = 1;

	/**
	 * Index into mData of the checked template. It starts at 0, so the first row shows the tick
	 * unless a response marks another row with status "1".
	 */
	private int currentId = 0;// 当前勾选项的位置
	private String preId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_mysite_template);

		TextView navTitle = (TextView) findViewById(R.id.navTitle);
		navTitle.setText("模版");

		stUser = MyApplication.getInstance().getUser_2();

		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button navBtnShare = (Button) findViewById(R.id.navBtnShare);
		navBtnShare.setVisibility(View.INVISIBLE);

		mData = getData();

		gridview = (GridView) findViewById(R.id.gridview);
		adapter = new MyAdapter(this);

		gridview.setAdapter(adapter);

		gridview.setOnItemClickListener(listviewOnItemClickHandler);

		readData();

	}

	/**
	 * On refresh it clears the list before the request so the grid empties at once. It then posts
	 * the credentials with the page in the URL, and its callback appends rows rather than
	 * replacing them.
	 */
	private void readData() {
		if (isRefresh) {
			if (mData.size() > 0) {
				mData.clear();
				adapter.notifyDataSetChanged();
			}
		}

		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this, 0);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject jsonobject) {

				// Both flags are cleared whatever the outcome, before any parsing can fail.
				if (isRefresh) {
					isRefresh = false;
				}

				if (isLoadMore) {
					isLoadMore = false;
				}

				if (jsonobject != null && jsonobject.length() > 0) {

					try {
						if (jsonobject.getString("status").equals("success")) {
							// data is read as text and parsed into an array of template objects.
							JSONArray jsonArray = new JSONArray(jsonobject.getString("data")); // 遍历data
							int l = jsonArray.length();

							for (int i = 0; i < l; i++) {
								// Each item has its own catch. The map is added only after all
								// four reads succeed, so an item missing a key is skipped and the
								// rest still load.
								try {
									JSONObject jsonObject = jsonArray.getJSONObject(i);

									Map<String, Object> map = new HashMap<String, Object>();
									map.put("id", jsonObject.getString("id"));
									map.put("title", jsonObject.getString("name"));
									map.put("status", jsonObject.getString("status"));									
									map.put("pic", jsonObject.getString("path")); // 模版图片
									mData.add(map);
									
									// 找出当前选中的项
									if (jsonObject.getString("status").toString().equals("1")) {
										currentId = mData.size() - 1;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// An empty page undoes the increment from onLoadMore. Asking for page
							// 3 and getting nothing sets currenPage back to 2, so the next load
							// asks for page 3 again.
							if (l > 0) {
								adapter.notifyDataSetChanged();
							} else {
								// 修改页码
								if (currenPage > 1) {
									currenPage = currenPage - 1;
								}
							}

						} else {
							Global.Message(MeMysiteTemplateActivity.this, jsonobject.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// A null or empty reply is treated as a network failure, and only a toast is
					// shown.
					Global.MakeText(MeMysiteTemplateActivity.this, "网络异常，请联系管理员!");
				}
			}
		});

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		params.add(new BasicNameValuePair("tokey", stUser.getTokey()));
		progressTaskHttpPost.setParams(params);
		progressTaskHttpPost.execute("https://api.example/?m=team&a=user_template" + "&p=" + currenPage);
	}

	/**
	 * Returns a fresh empty list; rows are filled only by readData.
	 */
	private List<Map<String, Object>> getData() {

		return new ArrayList<Map<String, Object>>();
	}

	/**
	 * Posts the template at currentId as the chosen one. Callers must set currentId to a valid row
	 * first, since mData.get throws for an index outside the list.
	 */
	private void submit() {
		ProgressTaskHttpPost progressTaskHttpPost = new ProgressTaskHttpPost(this, 2);
		progressTaskHttpPost.setOnCompleteListener(new ProgressTaskHttpPost.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject jsonobject) {

				if (jsonobject != null && jsonobject.length() > 0) {

					try {
						if (jsonobject.getString("status").equals("success")) {
							Global.MakeText(MeMysiteTemplateActivity.this, "模版选择成功");
						} else {
							Global.Message(MeMysiteTemplateActivity.this, jsonobject.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Global.MakeText(MeMysiteTemplateActivity.this, "网络异常，请联系管理员!");
				}

			}
		});

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("team_id", stUser.getTeamId() + ""));
		params.add(new BasicNameValuePair("user_id", stUser.getUserId() + ""));
		params.add(new BasicNameValuePair("template_id", mData.get(currentId).get("id").toString()));
		progressTaskHttpPost.setParams(params);
		progressTaskHttpPost.execute("https://api.example/?m=team&a=user_template_selected");
	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		currenPage = 1;
		readData();
	}

	@Override
	public void onLoadMore() {
		isLoadMore = true;
		currenPage = currenPage + 1;
		readData();
	}

	AdapterView.OnItemClickListener listviewOnItemClickHandler = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The tick moves at once, before the server answers, and the new choice is then
			// posted.
			currentId = position;
			adapter.notifyDataSetChanged();
			submit();
		}
	};

	/**
	 * Builds one grid cell per mData row. Each cell is sized from the screen width, loads its
	 * picture through FinalBitmap and shows the tick only on currentId.
	 */
	public class MyAdapter extends BaseAdapter {
		HashMap<String, View> childs = new HashMap<String, View>();
		private LayoutInflater mInflater;
		private ImageLoader imageLoader;
		private RelativeLayout.LayoutParams params;
		private FinalBitmap fb;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			this.imageLoader = new ImageLoader(context);

			DisplayMetrics dm = Global.getDisplayMetrics(MeMysiteTemplateActivity.this);

			// The 240 by 300 size is replaced at once. On a screen 1080 pixels wide, each cell
			// becomes 480 wide and 540 tall.
			params = new RelativeLayout.LayoutParams(240, 300);
			params.width = dm.widthPixels / 2 - 60;
			params.height = dm.widthPixels / 2;

			// 实例化主URL图片
			fb = FinalBitmap.create(context);
			// 设置图片在下载期间显示的图片
			fb.configLoadingImage(R.drawable.white);
		}

		public int getCount() {
			return MeMysiteTemplateActivity.this.mData.size();

		}

		public Object getItem(int position) {
			return MeMysiteTemplateActivity.this.mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled cells are reused through the ViewHolder tag. Every field, tick visibility
		 * included, must be set on every call, or a recycled cell would keep the previous row's
		 * state.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.template_gridview_item, null);

				holder = new ViewHolder();

				holder.item_mode = (RelativeLayout) convertView.findViewById(R.id.item_mode);
				holder.img_pic2 = (ImageView) convertView.findViewById(R.id.img_pic2);
				holder.img_checked = (ImageView) convertView.findViewById(R.id.img_checked);
				holder.txt_title = (TextView) convertView.findViewById(R.id.txt_title);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final int posi = position;

			holder.txt_title.setText(MeMysiteTemplateActivity.this.mData.get(position).get("title").toString());

			holder.item_mode.setLayoutParams(params);

			String pic = MeMysiteTemplateActivity.this.mData.get(posi).get("pic").toString();
			fb.display(holder.img_pic2, pic);

			if (currentId == posi) {
				holder.img_checked.setVisibility(View.VISIBLE);
			} else {
				holder.img_checked.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder {
			public ImageView img_checked;
			RelativeLayout item_mode;
			ImageView img_pic2;
			TextView txt_title;
		}

	}

}
