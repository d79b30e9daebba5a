package com.valtavel.find;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of a news item (extra "pics", its URLs joined by "|").
 */
public class FindTeamNewsImageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_news_image);
		((TextView) findViewById(R.id.navTitle)).setText("图片");
		findViewById(R.id.navBtnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		List<Pic> pics = new ArrayList<Pic>();
		String joined = getIntent().getStringExtra("pics");
		for (String url : (joined == null ? "" : joined).split("\\|")) {
			if (url.length() > 0) {
				Pic pic = new Pic();
				pic.setId(getIntent().getIntExtra("news_id", 0));
				pic.setIcon(url);
				pics.add(pic);
			}
		}
		((GridView) findViewById(R.id.gridview)).setAdapter(new NewsPicAdapter(this, pics));
	}
}
