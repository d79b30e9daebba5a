/*
 * Drives the message tab and the three message lists it leads to, after a real login before each
 * test. The tab's rows open their screens, and each list loads three rows. A customer request
 * opens its detail, whose call button dials. The update service downloads the installer, offers it
 * and stops. Lists fill on real HTTP threads, so each check waits on the row count before reading
 * rows.
 */
package com.valtavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.valtavel.app.MainTabActivity;
import com.valtavel.app.R;
import com.valtavel.app.Screens;
import com.valtavel.service.UpdateVersionService;
import com.valtavel.task.MailGkxqDetail;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MessageTest extends Screens {

	@Before
	public void loggedIn() throws Exception {
		// Every test starts from a real login, which leaves the saved user behind for the screens'
		// calls.
		login("13800000001", "123456");
	}

	@Test
	public void messageTabRowsOpenTheirScreens() throws Exception {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.tab_message_page).getVisibility());
		// rows and screens are parallel arrays: clicking rows[i] must start screens[i]. nextIntent
		// consumes each started intent, so the next pass sees only its own.
		int[] rows = { R.id.btn_systeam_info, R.id.btn_chat_manage, R.id.btn_chat_require };
		Class<?>[] screens = { ChatSysteamInfoActivity.class, ChatManageActivity.class, ChatRequireActivity.class };
		for (int i = 0; i < rows.length; i++) {
			tabs.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), nextIntent().getComponent().getClassName());
		}
		// Switching to the team tab hides the message page.
		tabs.findViewById(R.id.tab_team).performClick();
		assertEquals(View.GONE, tabs.findViewById(R.id.tab_message_page).getVisibility());
	}

	@Test
	public void systemMessagesList() throws Exception {
		ChatSysteamInfoActivity screen = Robolectric.buildActivity(ChatSysteamInfoActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.chat_systeam_list);
		// The list fills asynchronously, so reading row views before the count reaches 3 would
		// race the load.
		waitFor(() -> list.getCount() == 3);
		// Row 0 carries notice 3 of 3, so the list shows entries in reverse of their numbering.
		assertEquals("系统通知3：请及时更新个人资料。", rowText(list, 0, R.id.chat_systeam_info_text_talk));
		assertEquals("2026-01-04", rowText(list, 0, R.id.caht_systeam_info_text_date));
	}

	@Test
	public void ordersList() throws Exception {
		ChatManageActivity screen = Robolectric.buildActivity(ChatManageActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.chat_manage_list);
		waitFor(() -> list.getCount() == 3);
		assertEquals("刘洋", rowText(list, 0, R.id.chat_manage_info_text_name));
		// contains rather than equals, because the time text holds more than the date.
		assertTrue(rowText(list, 0, R.id.chat_manage_info_text_time).contains("2026-01-04"));
	}

	@Test
	public void customerRequestsOpenTheirDetailAndDial() throws Exception {
		ChatRequireActivity screen = Robolectric.buildActivity(ChatRequireActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.chat_require_list);
		waitFor(() -> list.getCount() == 3);
		assertEquals("顾客3", rowText(list, 0, R.id.chat_require_info_text_name));
		// performItemClick needs a row view, built here from the adapter at position 1, so the
		// detail opened is customer 2's.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		MailGkxqDetail detail = next(MailGkxqDetail.class);
		// The detail loads on its own, so the test waits for the name before reading the other
		// fields.
		waitFor(() -> text(detail, R.id.txtGkxqTruename).equals("顾客2"));
		assertEquals("13900000002", text(detail, R.id.txtGkxqMobile));
		assertEquals("20002", text(detail, R.id.txtGkxqQQ));
		assertEquals("想了解产品2的价格。", text(detail, R.id.txtGkxqContent));
		detail.findViewById(R.id.BtnMobile).performClick();
		Intent dial = nextIntent();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel://13900000002"), dial.getData());
	}

	@Test
	public void customerRequestCallRowDoesNothingBeforeTheLoad() throws Exception {
		// An executor that drops every task keeps the detail from ever loading, so the call button
		// is pressed with no number yet.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the load never finishes
		MailGkxqDetail detail = Robolectric.buildActivity(MailGkxqDetail.class, to(MailGkxqDetail.class).putExtra("id", "2")).setup().get();
		detail.findViewById(R.id.BtnMobile).performClick();
		// No activity starts: the button dials only once a number is loaded.
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void updateServiceDownloadsOffersTheInstallerAndStops() throws Exception {
		Intent start = to(UpdateVersionService.class).putExtra("down_url", "http://down.app.example/app.apk").putExtra("version", "1.1");
		// Start id 1 begins the download; the installer intent appears only once it has finished.
		org.robolectric.android.controller.ServiceController<UpdateVersionService> service = Robolectric.buildService(UpdateVersionService.class, start).create().startCommand(0, 1);
		Intent install = nextIntent();
		assertEquals("开始更新", ShadowToast.getTextOfLatestToast());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The installer points at the service's static downloadFile path.
		assertEquals(new File(UpdateVersionService.downloadFile), apk);
		// The same URL is fetched directly, so the saved file's length can be matched against what
		// was served.
		byte[] served = new java.net.URL("http://down.app.example/app.apk").openStream().readAllBytes();
		assertTrue(served.length > 0);
		assertEquals(served.length, apk.length());

		// stopped, it posts no more download notifications
		service.destroy();
		// waitFor with a condition that always holds idles the main looper once, running anything
		// posted during destroy.
		waitFor(() -> true);
		android.app.NotificationManager manager = (android.app.NotificationManager) service.get().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Clearing first, then sleeping and idling, means any notification present afterwards was
		// posted after the destroy.
		manager.cancelAll();
		Thread.sleep(3500);
		waitFor(() -> true);
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

		// restarted by the system without its intent, it stops
		UpdateVersionService restarted = Robolectric.buildService(UpdateVersionService.class).create().get();
		// A null intent is what a system restart delivers; the service must stop itself instead of
		// downloading.
		restarted.onStartCommand(null, 0, 2);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}
}
