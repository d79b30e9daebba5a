/*
 * Full-screen viewer for one image whose address arrives in the "icon" extra and is loaded into a
 * PhotoView by ImageLoader. The bar offers back and delete, and only delete returns a result.
 */
package com.valtavel.layout;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtavel.app.BaseActivity;
import com.valtavel.app.R;
import com.valtavel.image.ImageLoader;
import com.valtavel.widget.photoview.PhotoView;

public class ShowBigImage extends BaseActivity {
	private PhotoView image;
	private String icon;
	private ImageLoader imageLoader;

	Button navBtnDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.show_big_image);
		super.onCreate(savedInstanceState);

		icon = getIntent().getStringExtra("icon");
		image = (PhotoView) findViewById(R.id.image);
		TextView navTitle = (TextView) findViewById(R.id.navTitle);
		navTitle.setText("");
		findViewById(R.id.navBtnBack).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.navBtnShare).setVisibility(View.GONE);
		navBtnDelete = (Button) findViewById(R.id.navBtnDelete);
		// Delete removes nothing here. It only finishes with RESULT_OK, while back leaves the
		// default RESULT_CANCELED, so the caller decides what to do from the result code.
		navBtnDelete.setVisibility(View.VISIBLE);
		navBtnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		imageLoader = new ImageLoader(this);
		imageLoader.DisplayImage(icon, image);
	}
}
