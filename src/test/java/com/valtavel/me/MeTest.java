/*
 * Robolectric tests for the "me" screens: the profile hub, account editing, password change,
 * contact fields, settings, site templates and the invitation page. The `@Before` hook logs in as
 * user 1 before every test. Each test then builds activities, drives them with clicks and typed
 * text, and polls with `waitFor` until background loads show up. Several tests change backend rows
 * through `stub` "set" queries before building a screen, and read rows back through `user` or
 * `row` to check that a save reached storage. Screens a click starts are followed with `next` or
 * `nextIntent`, and `returnResult` hands an edit form's result back to the screen that opened it.
 */
package com.valtavel.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.hyphenate.chat.EMClient;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.valtavel.app.LoginActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.app.Screens;
import com.valtavel.layout.TeamFormOneTextEdit;
import com.valtavel.layout.WebViewPreview;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MeTest extends Screens {

	/**
	 * Logging in before every test gives each one the same current user, whose name, id 1 and
	 * password the assertions below rely on.
	 */
	@Before
	public void loggedIn() throws Exception {
		login("13800000001", "123456");
	}

	/**
	 * Reads one field from row 0 of the stub users table, which these tests treat as the logged-in
	 * user's row; comparing it with the in-memory user shows a change was stored, not only cached.
	 */
	private static String user(String field) throws Exception {
		return stub("table&name=users").getJSONArray("data").getJSONObject(0).getString(field);
	}

	@Test
	public void hubShowsProfileAndOpensItsRows() throws Exception {
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		// The profile fills in after `setup`, so the test waits for the username before reading
		// the other profile fields from the same load.
		waitFor(() -> text(me, R.id.txt_username).equals("用户名：zhangwei"));
		assertEquals("张伟", text(me, R.id.txt_truename));
		assertEquals("未开通", text(me, R.id.txt_mysite_status));
		ImageView icon = me.findViewById(R.id.img_icon);
		// The avatar loads separately from the text fields, so it gets its own wait on the drawn
		// colour.
		waitFor(() -> colour(icon) == 0x3366cc);
		// `rows` and `screens` are parallel arrays: a click on `rows[i]` must start `screens[i]`,
		// so reordering one without the other breaks the loop.
		int[] rows = { R.id.navBtnSet, R.id.btn_account, R.id.btn_contact, R.id.btn_yaoqing };
		Class<?>[] screens = { MeSetActivity.class, MeAccountActivity.class, MeContactActivity.class, MeYaoQingActivity.class };
		for (int i = 0; i < rows.length; i++) {
			me.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), nextIntent().getComponent().getClassName());
		}
		// Help and membership are followed into real activities with `next`, so their titles and
		// the loaded URL can be checked, not only the intent.
		me.findViewById(R.id.btn_help).performClick();
		WebViewPreview help = next(WebViewPreview.class);
		assertEquals("帮助中心", text(help, R.id.navTitle));
		me.findViewById(R.id.btn_vip).performClick();
		MeContactSiteActivity vip = next(MeContactSiteActivity.class);
		assertEquals("Valtavel会员", text(vip, R.id.navTitle));
		// The trailing 1 in the membership URL matches user_id 1, the row the stub queries in this
		// file change.
		assertEquals("http://www.app.example/vip/1", shadowOf((WebView) vip.findViewById(R.id.webview)).getLastLoadedUrl());

		// Sets is_mysite to 1 for user 1; a freshly built hub must then show the opened status,
		// since the first hub has already loaded.
		stub("set&table=users&key=user_id&value=1&field=is_mysite&to=1");
		MeActivity member = Robolectric.buildActivity(MeActivity.class).setup().get();
		waitFor(() -> text(member, R.id.txt_mysite_status).equals("已开通"));
	}

	@Test
	public void membershipPageWithoutUrlLoadsTheTeamsSite() throws Exception {
		// Only a title extra is passed, so the page has to build the membership URL itself; the
		// wait covers a load that happens after `setup`.
		MeContactSiteActivity vip = Robolectric.buildActivity(MeContactSiteActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MeContactSiteActivity.class).putExtra("navtitle", "Valtavel会员")).setup().get();
		WebView web = vip.findViewById(R.id.webview);
		waitFor(() -> "http://www.app.example/vip/1".equals(shadowOf(web).getLastLoadedUrl()));
	}

	@Test
	public void accountChangesAvatarFromAlbum() throws Exception {
		// External storage is reported mounted before the activity is built, because the album and
		// crop flow runs under that state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MeAccountActivity account = Robolectric.buildActivity(MeAccountActivity.class).setup().get();
		account.findViewById(R.id.lin_editpwd).performClick();
		MePwdUpdateActivity pwd = next(MePwdUpdateActivity.class);
		((EditText) pwd.findViewById(R.id.txt_password)).setText("123456");
		((EditText) pwd.findViewById(R.id.txt_new_password)).setText("654321");
		((EditText) pwd.findViewById(R.id.txt_new_password2)).setText("654321");
		pwd.findViewById(R.id.navBtnSubmit).performClick();
		waitFor(pwd::isFinishing); // not handed back: the account's reload would race the new avatar
		account.findViewById(R.id.lin_icon).performClick();
		// `choosePhoto` takes the account screen through picking and cropping a red image and
		// returns the cropped bitmap the screen should show.
		Bitmap cropped = choosePhoto(account, Color.RED);
		// The icon path ending in ".jpg" marks the upload as done; the assertions after it read
		// the uploaded state.
		waitFor(() -> MyApplication.getInstance().getUser_2().getIcon().endsWith(".jpg"));
		// The avatar save follows the password change, so this checks that it keeps the new
		// password rather than writing back the old one.
		assertEquals("654321", MyApplication.getInstance().getUser_2().getPassword());
		String path = MyApplication.getInstance().getUser_2().getIcon();
		assertEquals(path, user("icon"));
		assertEquals(cropped, ((BitmapDrawable) ((ImageView) account.findViewById(R.id.img_icon)).getDrawable()).getBitmap());
		// Fetches the stored image from its URL. The tolerances (red above 240, green and blue
		// below 16) accept the small colour drift a JPEG round trip can add to pure red.
		Bitmap served = android.graphics.BitmapFactory.decodeStream(new java.net.URL(path).openStream());
		int px = served.getPixel(50, 50);
		assertTrue(Color.red(px) > 240 && Color.green(px) < 16 && Color.blue(px) < 16);
	}

	@Test
	public void albumPhotoIsCroppedAndUploadedAfterTheScreenIsRecreated() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MeAccountActivity> screen = Robolectric.buildActivity(MeAccountActivity.class).setup();
		screen.get().findViewById(R.id.lin_icon).performClick();
		// The avatar dialog offers album and camera; `btn_photo` takes the album path, which must
		// start an `ACTION_PICK` request.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_photo).performClick();
		assertEquals(Intent.ACTION_PICK, shadowOf(screen.get()).getNextStartedActivityForResult().intent.getAction());
		// `recreate` destroys the screen and builds a new instance, so the pick and crop results
		// below reach an activity that never started the pick itself.
		MeAccountActivity account = screen.recreate().get();
		// 3021 is the request code the pick result arrives under; its content URI must lead the
		// new instance to start a crop.
		account.onActivityResult(3021, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("com.android.camera.action.CROP", shadowOf(account).getNextStartedActivityForResult().intent.getAction());
		// 100 is the crop request code, and the cropped 100×100 bitmap travels in the "data"
		// extra; it has to be uploaded even though the screen was recreated in between.
		account.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		waitFor(() -> MyApplication.getInstance().getUser_2().getIcon().endsWith(".jpg"));
		assertEquals(MyApplication.getInstance().getUser_2().getIcon(), user("icon"));
	}

	@Test
	public void accountEditsNameAndPlace() throws Exception {
		MeAccountActivity account = Robolectric.buildActivity(MeAccountActivity.class).setup().get();
		waitFor(() -> text(account, R.id.txt_truename).equals("张伟"));
		account.findViewById(R.id.lin_truename).performClick();
		TeamFormOneTextEdit edit = next(TeamFormOneTextEdit.class);
		assertEquals("更新姓名", text(edit, R.id.navTitle));
		((EditText) edit.findViewById(R.id.editText)).setText(" ");
		edit.findViewById(R.id.navBtnSubmit).performClick();
		assertEquals("姓名不能为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		((EditText) edit.findViewById(R.id.editText)).setText("张大伟");
		edit.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(edit, account);
		waitFor(() -> text(account, R.id.txt_truename).equals("张大伟"));
		assertEquals("张大伟", MyApplication.getInstance().getUser_2().getTruename());

		account.findViewById(R.id.lin_city).performClick();
		MeFormCity city = next(MeFormCity.class);
		Spinner province = city.findViewById(R.id.province), cities = city.findViewById(R.id.city);
		// The city spinner holds 3 cities for province 0 once loaded; picking province 1 reloads
		// it to 2 entries.
		waitFor(() -> cities.getCount() == 3);
		assertEquals(0, province.getSelectedItemPosition());
		province.setSelection(1);
		waitFor(() -> cities.getCount() == 2);
		cities.setSelection(1);
		city.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(city, account);
		// The saved place shows as province and city separated by a space.
		waitFor(() -> text(account, R.id.txt_city).equals("浙江 宁波"));

		// opened again, the form shows the saved place
		account.findViewById(R.id.lin_city).performClick();
		MeFormCity again = next(MeFormCity.class);
		Spinner cities2 = again.findViewById(R.id.city);
		waitFor(() -> cities2.getCount() == 2);
		// Sleeping and then waiting on `true` lets any late city load run, so the checks below
		// catch a reload that resets the saved selection.
		Thread.sleep(300);
		waitFor(() -> true);
		assertEquals(2, cities2.getCount());
		assertEquals(1, ((Spinner) again.findViewById(R.id.province)).getSelectedItemPosition());
		assertEquals(1, cities2.getSelectedItemPosition());
	}

	@Test
	public void passwordChangeRefusesBadInputAndSavesTheNewOne() throws Exception {
		MePwdUpdateActivity pwd = Robolectric.buildActivity(MePwdUpdateActivity.class).setup().get();
		// Each row holds the old password, the new one, the confirmation and the toast expected
		// for that mistake, checked in this order.
		String[][] tries = { { "", "654321", "654321", "原密码不能为空" }, { "123456", "", "", "新密码不能为空" },
				{ "123456", "654321", "654320", "确认密码不一致" } };
		for (String[] t : tries) {
			((EditText) pwd.findViewById(R.id.txt_password)).setText(t[0]);
			((EditText) pwd.findViewById(R.id.txt_new_password)).setText(t[1]);
			((EditText) pwd.findViewById(R.id.txt_new_password2)).setText(t[2]);
			pwd.findViewById(R.id.navBtnSubmit).performClick();
			assertEquals(t[3], ShadowToast.getTextOfLatestToast());
		}
		((EditText) pwd.findViewById(R.id.txt_password)).setText("111111");
		((EditText) pwd.findViewById(R.id.txt_new_password2)).setText("654321");
		pwd.findViewById(R.id.navBtnSubmit).performClick();
		// The wrong old password gets past local checks and is refused by the server, which is why
		// this waits for the message instead of reading a toast at once.
		waitForMessage("原密码不正确");
		((EditText) pwd.findViewById(R.id.txt_password)).setText("123456");
		pwd.findViewById(R.id.navBtnSubmit).performClick();
		waitFor(pwd::isFinishing);
		assertEquals("654321", MyApplication.getInstance().getUser_2().getPassword());
		// The stored users row must hold the new password as well as the in-memory user.
		assertEquals("654321", stub("table&name=users").getJSONArray("data").getJSONObject(0).getString("password"));
	}

	@Test
	public void contactShowsAndSavesAField() throws Exception {
		MeContactActivity contact = Robolectric.buildActivity(MeContactActivity.class).setup().get();
		waitFor(() -> text(contact, R.id.txt_qq).equals("10001"));
		assertEquals("13800000001", text(contact, R.id.txt_mobile));
		contact.findViewById(R.id.lin_weixin).performClick();
		TeamFormOneTextEdit edit = next(TeamFormOneTextEdit.class);
		// The edit form opens pre-filled with the field's current value.
		assertEquals("wx_zhangwei", ((EditText) edit.findViewById(R.id.editText)).getText().toString());
		((EditText) edit.findViewById(R.id.editText)).setText("wx_new");
		edit.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(edit, contact);
		waitFor(() -> text(contact, R.id.txt_weixin).equals("wx_new"));
	}

	@Test
	public void settingsSwitchesUpdateAboutAndLogout() throws Exception {
		// The hub is built first so the logout at the end can be checked to finish it along with
		// settings and about.
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		MeSetActivity set = Robolectric.buildActivity(MeSetActivity.class).setup().get();
		((CheckBox) set.findViewById(R.id.iv_switch_close_notification)).setChecked(false);
		assertEquals(View.GONE, set.findViewById(R.id.rl_switch_sound).getVisibility());
		assertEquals(View.GONE, set.findViewById(R.id.rl_switch_vibrate).getVisibility());
		assertFalse(set.getSharedPreferences("chat_settings", Context.MODE_PRIVATE).getBoolean("shared_key_setting_notification", true));

		set.findViewById(R.id.ll_version).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.valtavel.module.MyDialog);
		assertEquals("当前已是最新版本", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).getText().toString());
		// Raising the stored version to 1.1 makes the next check offer an update, and its submit
		// button opens the APK download URL.
		stub("set&table=versions&key=version&value=1.0&field=version&to=1.1");
		set.findViewById(R.id.ll_version).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.valtavel.module.MyDialog
				&& "发现新版本".equals(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString()));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
		assertEquals(Uri.parse("http://down.app.example/app.apk"), nextIntent().getData());

		set.findViewById(R.id.ll_about).performClick();
		MeSetAboutActivity about = next(MeSetAboutActivity.class);
		waitFor(() -> text(about, R.id.txt_content).equals("团队管理与推广工具。"));

		// Logout must clear the chat client's user, the app user's mobile and name, start the
		// login screen and finish every open "me" screen.
		set.findViewById(R.id.btn_logout).performClick();
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertEquals(null, EMClient.getInstance().getCurrentUser());
		assertEquals("", MyApplication.getInstance().getUser_2().getMobile());
		assertEquals(null, MyApplication.getInstance().getUserName());
		assertTrue(me.isFinishing() && set.isFinishing() && about.isFinishing());
	}

	@Test
	public void settingsSwitchesShowWhatWasSaved() throws Exception {
		MeSetActivity set = Robolectric.buildActivity(MeSetActivity.class).setup().get();
		((CheckBox) set.findViewById(R.id.iv_switch_close_sound)).setChecked(false);
		((CheckBox) set.findViewById(R.id.iv_switch_close_notification)).setChecked(false);
		// A second instance reads the saved switches: vibrate was never touched and stays on, and
		// the sound row stays hidden because notifications are off.
		MeSetActivity again = Robolectric.buildActivity(MeSetActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.iv_switch_close_notification)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.iv_switch_close_sound)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.iv_switch_close_vibrate)).isChecked());
		assertEquals(View.GONE, again.findViewById(R.id.rl_switch_sound).getVisibility());
	}

	@Test
	public void templatesAreShownAndChosenByTheirOwnIds() throws Exception {
		// Template ids 2 and 3 become 12 and 13 and the user's template is set to 12, so ids no
		// longer match grid positions.
		stub("set&table=templates&key=id&value=2&field=id&to=12");
		stub("set&table=templates&key=id&value=3&field=id&to=13");
		stub("set&table=users&key=user_id&value=1&field=template_id&to=12");
		MeMysiteTemplateActivity templates = Robolectric.buildActivity(MeMysiteTemplateActivity.class).setup().get();
		GridView grid = templates.findViewById(R.id.gridview);
		waitFor(() -> grid.getCount() == 4);
		// The check mark sits at position 1, whose template now has id 12; clicking position 2
		// must save id 13, not 3.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.img_checked).getVisibility());
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		waitFor(() -> "13".equals(row("users", "user_id", "1").optString("template_id")));
	}

	@Test
	public void inviteShowsQrCodeSharesAndTexts() throws Exception {
		MeYaoQingActivity invite = Robolectric.buildActivity(MeYaoQingActivity.class).setup().get();
		assertEquals("http://www.app.example/reg/1", text(invite, R.id.txt_yaoqing_url));
		ImageView qr = invite.findViewById(R.id.img_qrcode);
		waitFor(() -> qr.getDrawable() != null);
		Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		// The colour is masked with 0xffffff to drop alpha; a point inside the code is drawn in
		// 0x3366cc and the corner pixel (2, 2) is white.
		assertEquals(0x3366cc, code.getPixel(200, 200) & 0xffffff);
		assertEquals(Color.WHITE, code.getPixel(2, 2));

		invite.findViewById(R.id.btn_open).performClick();
		assertEquals("张伟的邀请页", text(next(WebViewPreview.class), R.id.navTitle));

		invite.findViewById(R.id.btn_share).performClick();
		android.widget.PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(panel.isShowing());
		// the user's picture, once loaded, goes with the share instead of the app's icon
		java.lang.reflect.Field thumb = panel.getClass().getDeclaredField("thumb");
		thumb.setAccessible(true);
		waitFor(() -> { try { return thumb.get(panel) != null; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
		panel.getContentView().findViewById(R.id.btn_weixin).performClick();
		waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		// The share service records the last platform and content shared, so the target URL and
		// image can be checked after the share.
		UMSocialService share = UMServiceFactory.getUMSocialService("com.umeng.share");
		assertEquals(SHARE_MEDIA.WEIXIN, share.getLastPlatform());
		assertEquals("http://www.app.example/reg/1", share.getLastShared().getTargetUrl());
		// The shared image is the user's avatar colour 0x3366cc, not the app icon.
		assertEquals(0x3366cc, share.getLastShared().getShareMedia().getBitmap().getPixel(0, 0) & 0xffffff);
		assertFalse(panel.isShowing());

		// The `btn_send_email` button sends an SMS: an empty "smsto:" address with the invite URL
		// at the end of the body.
		invite.findViewById(R.id.btn_send_email).performClick();
		Intent sms = nextIntent();
		assertEquals(Uri.parse("smsto:"), sms.getData());
		assertTrue(sms.getStringExtra("sms_body").endsWith("http://www.app.example/reg/1"));
	}
}
