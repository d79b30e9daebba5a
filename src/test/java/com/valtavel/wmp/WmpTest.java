/*
 * Exercises the card screens under Robolectric for user 1 as a site member. The screens covered
 * are the hub, its QR code, the card holder list, the settings and the template choice. Tests
 * follow started intents with next or nextIntent and poll asynchronous results with waitFor. Saves
 * are confirmed by reading the stored user row back, and stub calls rename users or make a named
 * call fail before the step that must handle it.
 */
package com.valtavel.wmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.valtavel.app.R;
import com.valtavel.app.Screens;
import com.valtavel.layout.WebViewPreview;
import com.valtavel.layout.WmpFormOneTextEdit;
import com.valtavel.pullrefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WmpTest extends Screens {

	@Before
	public void member() throws Exception {
		// The order matters: is_mysite is set on user 1 before logging in, so the session that
		// logs in is a member.
		stub("set&table=users&key=user_id&value=1&field=is_mysite&to=1");
		login("13800000001", "123456");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void hubCreatesTheCardAndOpensItsScreens() throws Exception {
		WmpActivity hub = Robolectric.buildActivity(WmpActivity.class).setup().get();
		String url = "http://mp.app.example/card/1";
		// The hub prepares the card asynchronously, so the preview button is clicked again on
		// every poll until a click actually starts an activity.
		waitFor(() -> {
			hub.findViewById(R.id.btn_preview).performClick();
			return shadowOf(hub).peekNextStartedActivity() != null;
		});
		// Preparing the card stores its url as mp_url on the user row. The same url reaches the
		// preview's WebView and the QR screen's wmp_url extra.
		assertEquals(url, row("users", "user_id", "1").optString("mp_url"));
		WebViewPreview preview = next(WebViewPreview.class);
		assertEquals("张伟的微名片", text(preview, R.id.navTitle));
		assertEquals(url, shadowOf((WebView) preview.findViewById(R.id.webview)).getLastLoadedUrl());
		hub.findViewById(R.id.btn_qrcode).performClick();
		Intent qr = nextIntent();
		assertEquals(WmpQrcodeActivity.class.getName(), qr.getComponent().getClassName());
		assertEquals(url, qr.getStringExtra("wmp_url"));
		hub.findViewById(R.id.btn_manage).performClick();
		WmpManageActivity manage = next(WmpManageActivity.class);
		// Parallel arrays: the button at index i must start the activity at the same index.
		int[] rows = { R.id.btn_card, R.id.btn_template, R.id.btn_set };
		Class<?>[] screens = { WmpCardActivity.class, WmpTemplateActivity.class, WmpSetActivity.class };
		for (int i = 0; i < rows.length; i++) {
			manage.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), nextIntent().getComponent().getClassName());
		}
	}

	@Test
	public void qrCodeHoldsTheAvatarAndOpensTheCard() throws Exception {
		String url = "http://mp.app.example/card/1";
		WmpQrcodeActivity qr = Robolectric.buildActivity(WmpQrcodeActivity.class, to(WmpQrcodeActivity.class).putExtra("wmp_url", url)).setup().get();
		ImageView code = qr.findViewById(R.id.img_qrcode);
		waitFor(() -> code.getDrawable() != null);
		Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
		// Masking with 0xffffff drops the alpha byte so that only RGB is compared. The pixel at
		// 2,2 is compared whole, alpha included.
		assertEquals(0x3366cc, bitmap.getPixel(200, 200) & 0xffffff);
		assertEquals(Color.WHITE, bitmap.getPixel(2, 2));
		qr.findViewById(R.id.txt_info).performClick();
		assertEquals(url, next(WebViewPreview.class).getIntent().getStringExtra("url"));
	}

	@Test
	public void cardHolderPagesRefreshesWithFreshRowsAndOpensACard() throws Exception {
		WmpCardActivity holder = Robolectric.buildActivity(WmpCardActivity.class).setup().get();
		PullToRefreshListView pull = holder.findViewById(R.id.wmpcard_pull_refresh_view);
		ListView list = pull.getRefreshableView();
		// Ten rows per page: the list holds 10 rows before the pull-up and 12 after, with 队员13 on
		// top.
		waitFor(() -> list.getCount() == 10);
		assertEquals("队员13", rowText(list, 0, R.id.txt_title));
		scrollToEnd(list);
		pull(pull, false);
		waitFor(() -> list.getCount() == 12);
		// User 13 is renamed and the list is pulled down from the top. The refresh must bring back
		// one page of 10 rows showing the new name, replacing the 12 rows rather than adding to
		// them.
		stub("set&table=users&key=user_id&value=13&field=truename&to=" + java.net.URLEncoder.encode("新名字", "UTF-8"));
		list.setSelection(0);
		waitFor(() -> list.getFirstVisiblePosition() == 0);
		pull(pull, true);
		waitFor(() -> list.getCount() == 10 && rowText(list, 0, R.id.txt_title).equals("新名字"));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		WebViewPreview card = next(WebViewPreview.class);
		assertEquals("新名字的微名片", text(card, R.id.navTitle));
		// The card url for a row ends in that row's id, 13.
		assertEquals("http://mp.app.example/card/13", card.getIntent().getStringExtra("url"));
	}

	@Test
	public void cardHolderLoadsTheNextPageAfterAFailedOne() throws Exception {
		WmpCardActivity holder = Robolectric.buildActivity(WmpCardActivity.class).setup().get();
		PullToRefreshListView pull = holder.findViewById(R.id.wmpcard_pull_refresh_view);
		ListView list = pull.getRefreshableView();
		waitFor(() -> list.getCount() == 10);
		// mp/collect fails during this pull-up. The next pull must still reach 12 rows.
		pullUpFailing(pull, "mp/collect");
		pull(pull, false);
		waitFor(() -> list.getCount() == 12);
	}

	@Test
	public void settingsChangePhotoAndVideoLink() throws Exception {
		WmpSetActivity set = Robolectric.buildActivity(WmpSetActivity.class).setup().get();
		waitFor(() -> text(set, R.id.txt_homesite).equals("http://site.app.example/1"));
		set.findViewById(R.id.btn_photo).performClick();
		Bitmap picked = choosePhoto(set, Color.RED);
		// Picking a photo stores a .jpg name in mp_photo, and the button then shows the exact
		// bitmap that was picked.
		waitFor(() -> row("users", "user_id", "1").optString("mp_photo").endsWith(".jpg"));
		ImageView photo = set.findViewById(R.id.btn_photo);
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() == picked);

		set.findViewById(R.id.btn_video).performClick();
		WmpFormOneTextEdit edit = next(WmpFormOneTextEdit.class);
		// An empty video link is refused with this toast, and the editor stays open for the second
		// submit.
		edit.findViewById(R.id.navBtnSubmit).performClick();
		assertEquals("我的视频不能为空!", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.editText)).setText("http://video.example/v1");
		edit.findViewById(R.id.navBtnSubmit).performClick();
		// Right after the editor's result returns, the settings text and the stored video field
		// must both hold the new link.
		returnResult(edit, set);
		assertEquals("http://video.example/v1", text(set, R.id.txt_video));
		assertEquals("http://video.example/v1", row("users", "user_id", "1").optString("video"));
	}

	@Test
	public void templateIsTickedAndSaved() throws Exception {
		WmpTemplateActivity templates = Robolectric.buildActivity(WmpTemplateActivity.class).setup().get();
		GridView grid = templates.findViewById(R.id.gridview);
		waitFor(() -> grid.getCount() == 3);
		assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_checked).getVisibility());
		// Position 2 must store mp_template_id 3, and the tick must move there from position 0.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		waitFor(() -> "3".equals(row("users", "user_id", "1").optString("mp_template_id")));
		assertEquals(View.VISIBLE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.img_checked).getVisibility());
		assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_checked).getVisibility());
	}
}
