/*
 * Covers app start and login through the real screens. The splash with its welcome picture leads
 * to login, and a good login opens the tabs, saves the user and fills the local friend store. Bad
 * input stays on login, and a saved login skips the form. Further tests cover the update dialog,
 * the forgotten-password page, the one-time install report and exit on back. loginScreen is the
 * shared entry, so most tests begin at the splash.
 */
package com.valtavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.valtavel.layout.WebViewPreview;
import com.valtavel.module.MyDialog;
import com.valtavel.sqlite.FriendDao;
import com.valtavel.sqlite.StUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends Screens {

	/**
	 * Builds the splash, checks its ad view is showing, follows it to login and returns the opened
	 * login screen.
	 */
	private LoginActivity loginScreen() throws Exception {
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.welcomeAd).getVisibility());
		return next(LoginActivity.class);
	}

	/**
	 * Fills both fields and taps submit; checking what follows is left to the caller.
	 */
	private static void typeAndSubmit(LoginActivity login, String mobile, String password) {
		((EditText) login.findViewById(R.id.txt_username)).setText(mobile);
		((EditText) login.findViewById(R.id.txt_password)).setText(password);
		login.findViewById(R.id.btn_submit).performClick();
	}

	@Test
	public void firstStartShowsSplashThenLogin() throws Exception {
		assertNotNull(loginScreen().findViewById(R.id.btn_forgetpassword));
	}

	@Test
	public void loginOpensTabsSavesUserAndDownline() throws Exception {
		typeAndSubmit(loginScreen(), "13800000001", "123456");
		MainTabActivity tabs = next(MainTabActivity.class);
		// Message is the tab selected on arrival, and tapping another tab moves the selection.
		assertTrue(tabs.findViewById(R.id.tab_message).isSelected());
		tabs.findViewById(R.id.tab_me).performClick();
		assertTrue(tabs.findViewById(R.id.tab_me).isSelected());
		// The logged-in user is read back from the application, where the login saved it.
		StUser user = MyApplication.getInstance().getUser_2();
		assertEquals(1, (int) user.getUserId());
		assertEquals("张伟", user.getTruename());
		final FriendDao dao = new FriendDao(tabs);
		// The friend list is stored after the tabs open, so the test waits for a known friend to
		// appear. Another known user must stay absent, showing only the returned list is stored.
		waitFor(() -> dao.FindFriendByUsername("lina") != null);
		assertEquals("李娜", dao.FindFriendByUsername("lina").getTrueName());
		assertEquals(null, dao.FindFriendByUsername("liuyang"));
	}

	@Test
	public void wrongPasswordAndEmptyFieldsStayOnLogin() throws Exception {
		LoginActivity login = loginScreen();
		typeAndSubmit(login, "13800000001", "654321");
		// The wrong-password answer comes from the server as a toast, so the test waits for it.
		waitFor(() -> "密码不正确!".equals(ShadowToast.getTextOfLatestToast()));
		// Empty fields are caught on the screen itself: the dialog is read at once, with no wait.
		typeAndSubmit(login, "", "123456");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("请输入登录手机号", ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());
		dialog.dismiss();
		typeAndSubmit(login, "13800000001", "");
		assertEquals("请输入登录密码", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).getText().toString());
		// None of the three attempts started another screen.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void savedLoginOpensTabsSilently() throws Exception {
		typeAndSubmit(loginScreen(), "13800000002", "123456");
		next(MainTabActivity.class);
		// A second splash start with the saved login goes straight to the tabs, restoring the
		// second user and signing that user into the chat client.
		Robolectric.buildActivity(MainActivity.class).setup();
		next(MainTabActivity.class);
		assertEquals("李娜", MyApplication.getInstance().getUser_2().getTruename());
		assertEquals("a2", com.hyphenate.chat.EMClient.getInstance().getCurrentUser());
	}

	@Test
	public void friendListRefusedStillOpensTabs() throws Exception {
		// The friend-list call is set to fail for the form login, then set again for the saved
		// login; the tabs open both times.
		stub("fail&call=team/user_list&reply=error");
		typeAndSubmit(loginScreen(), "13800000002", "123456");
		next(MainTabActivity.class);
		stub("fail&call=team/user_list&reply=error");
		Robolectric.buildActivity(MainActivity.class).setup();
		next(MainTabActivity.class);
	}

	@Test
	public void dialogCancelReportsOneDismiss() throws Exception {
		java.util.List<String> got = new java.util.ArrayList<>();
		// The last argument collects what the dialog reports; cancelling must report exactly one
		// dismiss.
		MyDialog dialog = new MyDialog(loginScreen(), "发现新版本", "1.1", true, true, got::add);
		dialog.show();
		dialog.findViewById(R.id.btn_cancel).performClick();
		waitFor(() -> !dialog.isShowing());
		assertEquals(java.util.Arrays.asList("dismiss"), got);
	}

	@Test
	public void forgetPasswordOpensWebPage() throws Exception {
		loginScreen().findViewById(R.id.btn_forgetpassword).performClick();
		WebViewPreview page = next(WebViewPreview.class);
		assertEquals("找回登录密码", ((TextView) page.findViewById(R.id.navTitle)).getText().toString());
		assertEquals("https://www.app.example/user/forgetpassword/", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void firstRunReportsInstallOnce() throws Exception {
		loginScreen();
		// Reaching login reports the install; the count comes from the server's installs table.
		waitFor(() -> rows("installs").length() == 1);
		assertEquals(android.os.Build.MODEL, rows("installs").getJSONObject(0).getString("mtype"));
		// A second login screen, a pause and an idle give any duplicate report time to land before
		// the count is checked again.
		Robolectric.buildActivity(LoginActivity.class).setup();
		Thread.sleep(300);
		waitFor(() -> true);
		assertEquals(1, rows("installs").length());
	}

	@Test
	public void backOnLoginExitsTheApp() throws Exception {
		LoginActivity login = loginScreen();
		SecurityManager before = System.getSecurityManager();
		final int[] status = { -1 };
		// Catches System.exit with a security manager that allows everything else, records the
		// exit code and throws so the JVM keeps running. The previous manager is restored in
		// finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(before);
		}
		// Back on login exits with status 0 and finishes the screen.
		assertEquals(0, status[0]);
		assertTrue(login.isFinishing());
	}
}
