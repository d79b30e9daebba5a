/*
 * Drives the invitation screens under Robolectric as logged-in user 1. The screens covered are the
 * promotion tab's membership gate, the invitation list with create and delete, the manage screen
 * with its theme and template, guests, agenda, contact details and sign-ups. Small helpers unwrap
 * the pull-to-refresh list, tap rows, delete through a confirmed long press and type text. Tests
 * follow started intents with next or nextIntent, wait on asynchronous loads with waitFor, and
 * check saves against stored rows. stub calls change data or make a named call fail before the
 * step that must cope with it.
 */
package com.valtavel.yaoqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.valtavel.app.MainTabActivity;
import com.valtavel.app.R;
import com.valtavel.app.Screens;
import com.valtavel.layout.WebViewPreview;
import com.valtavel.me.MeContactSiteActivity;
import com.valtavel.me.MeMysiteActivity;
import com.valtavel.pullrefresh.PullToRefreshListView;
import com.valtavel.tuiguang.TuiGuangZhaoShangActivity;
import com.valtavel.wmp.WmpActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class YaoQingTest extends Screens {

	@Before
	public void loggedIn() throws Exception {
		login("13800000001", "123456");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns the inner ListView hosted by the pull-to-refresh widget. The id must name a
	 * PullToRefreshListView, or the cast fails.
	 */
	private static ListView list(android.app.Activity screen, int id) {
		return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
	}

	/**
	 * Delete helper: a long press followed by confirming the dialog.
	 */
	private static void longPress(ListView list, int position) {
		// The long-click listener is fired with a freshly built row view. The position must be
		// within the adapter's count.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
		// Presses submit on the newest dialog, so every call confirms the delete. It relies on the
		// long click having opened that dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
	}

	/**
	 * Taps a row through the item-click listener, passing the position as both position and id.
	 */
	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * The id must name an EditText, or the cast fails.
	 */
	private static void type(android.app.Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void promotionTabSendsNonMembersToTheMembershipPage() throws Exception {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		tabs.findViewById(R.id.tab_tuiguang).performClick();
		// Waits for the btn_myzs_status marker to be visible, which shows the tab has finished
		// loading before its buttons are tried.
		waitFor(() -> tabs.findViewById(R.id.btn_myzs_status) != null && tabs.findViewById(R.id.btn_myzs_status).getVisibility() == View.VISIBLE);
		// Without membership, each of the four buttons opens the same membership page titled
		// Valtavel会员.
		for (int id : new int[] { R.id.btn_mysite, R.id.btn_mymp, R.id.btn_myyq, R.id.btn_myzs }) {
			tabs.findViewById(id).performClick();
			Intent vip = nextIntent();
			assertEquals(MeContactSiteActivity.class.getName(), vip.getComponent().getClassName());
			assertEquals("Valtavel会员", vip.getStringExtra("navtitle"));
		}

		// Sets is_mysite and logs in again to get a member session. A new tab activity is built so
		// that it reads the changed state.
		stub("set&table=users&key=user_id&value=1&field=is_mysite&to=1");
		login("13800000001", "123456");
		MainTabActivity member = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		member.findViewById(R.id.tab_tuiguang).performClick();
		int[] buttons = { R.id.btn_mysite, R.id.btn_mymp, R.id.btn_myyq, R.id.btn_myzs };
		Class<?>[] screens = { MeMysiteActivity.class, WmpActivity.class, YaoQingActivity.class, TuiGuangZhaoShangActivity.class };
		// btn_mymp is clicked on every poll until a click starts an activity, which shows the
		// member state has loaded. That intent is then discarded so the loop below reads only its
		// own intents.
		waitFor(() -> {
			member.findViewById(R.id.btn_mymp).performClick();
			return shadowOf(member).peekNextStartedActivity() != null;
		});
		nextIntent();
		for (int i = 0; i < buttons.length; i++) {
			member.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), nextIntent().getComponent().getClassName());
		}
		// Members see btn_mysite_status hidden.
		assertEquals(View.GONE, member.findViewById(R.id.btn_mysite_status).getVisibility());
	}

	@Test
	public void invitationsPageCreateDeleteAndOpenRowScreens() throws Exception {
		YaoQingActivity invites = Robolectric.buildActivity(YaoQingActivity.class).setup().get();
		PullToRefreshListView pull = invites.findViewById(R.id.yaoqing_pull_refresh_view);
		ListView list = pull.getRefreshableView();
		// Ten rows per page and 12 invitations in all, so the pull-up brings the count from 10 to
		// 12.
		waitFor(() -> list.getCount() == 10);
		scrollToEnd(list);
		pull(pull, false);
		waitFor(() -> list.getCount() == 12);

		invites.findViewById(R.id.navBtnAdd).performClick();
		YaoQingTitleUpdateActivity create = next(YaoQingTitleUpdateActivity.class);
		assertEquals("创建主题", text(create, R.id.navTitle));
		// An empty title is refused with a toast, and the create screen stays open.
		create.findViewById(R.id.navBtnSubmit).performClick();
		assertEquals("会议主题不能为空", ShadowToast.getTextOfLatestToast());
		type(create, R.id.txt_title, "春季招商会");
		type(create, R.id.txt_topic, "合作共赢");
		create.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(create, invites);
		waitFor(() -> list.getAdapter().getCount() > 0 && rowText(list, 0, R.id.title).equals("春季招商会"));

		// The new invitation is deleted from storage, and the reload puts 邀请函12 back on top.
		longPress(list, 0);
		waitFor(() -> row("invites", "title", "春季招商会") == null);
		waitFor(() -> rowText(list, 0, R.id.title).equals("邀请函12"));

		// One row view is reused for all three buttons. Preview passes that row's url, manage
		// passes invite_id 12, and the sign-ups button opens the sign-up list.
		View first = list.getAdapter().getView(0, null, list);
		first.findViewById(R.id.btnPriview).performClick();
		WebViewPreview preview = next(WebViewPreview.class);
		assertEquals("http://invite.app.example/i/12", preview.getIntent().getStringExtra("url"));
		first.findViewById(R.id.btnMng).performClick();
		assertEquals("12", next(YaoQingMngActivity.class).getIntent().getStringExtra("invite_id"));
		first.findViewById(R.id.btnBaoMing).performClick();
		assertEquals(YaoQingAppActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void manageThemeTemplateAndItsParts() throws Exception {
		YaoQingMngActivity mng = Robolectric.buildActivity(YaoQingMngActivity.class,
				to(YaoQingMngActivity.class).putExtra("invite_id", "12").putExtra("navtitle", "邀请函12")).setup().get();
		mng.findViewById(R.id.btn_title).performClick();
		YaoQingTitleUpdateActivity theme = next(YaoQingTitleUpdateActivity.class);
		// The theme editor fills from the stored invitation, so its content field must match the
		// stored content exactly.
		waitFor(() -> ((EditText) theme.findViewById(R.id.txt_title)).getText().toString().equals("邀请函12"));
		String intro = ((EditText) theme.findViewById(R.id.txt_content)).getText().toString();
		assertEquals(row("invites", "invite_id", "12").optString("content"), intro);
		type(theme, R.id.txt_topic, "新主题");
		theme.findViewById(R.id.navBtnSubmit).performClick();
		// The theme editor finishes itself after saving, with no returnResult. The test waits for
		// that before it reads the stored topic.
		waitFor(theme::isFinishing);
		assertEquals("新主题", row("invites", "invite_id", "12").optString("topic"));

		mng.findViewById(R.id.btn_template).performClick();
		YaoQingTemplateActivity templates = next(YaoQingTemplateActivity.class);
		GridView grid = templates.findViewById(R.id.gridview);
		waitFor(() -> grid.getCount() == 4);
		// Position 3 must store template_id 4 on invitation 12, one above the grid position.
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
		waitFor(() -> "4".equals(row("invites", "invite_id", "12").optString("template_id")));
		assertEquals(View.VISIBLE, grid.getAdapter().getView(3, null, grid).findViewById(R.id.img_checked).getVisibility());

		// Parallel arrays: each sub-screen must open with invite_id 12.
		int[] rows = { R.id.btn_guests, R.id.btn_agenda, R.id.btn_contact };
		Class<?>[] screens = { YaoQingGuestsActivity.class, YaoQingAgendaActivity.class, YaoQingContactActivity.class };
		for (int i = 0; i < rows.length; i++) {
			mng.findViewById(rows[i]).performClick();
			Intent open = nextIntent();
			assertEquals(screens[i].getName(), open.getComponent().getClassName());
			assertEquals("12", open.getStringExtra("invite_id"));
		}
	}

	@Test
	public void guestsAddEditAndDelete() throws Exception {
		YaoQingGuestsActivity guests = Robolectric.buildActivity(YaoQingGuestsActivity.class, to(YaoQingGuestsActivity.class).putExtra("invite_id", "12")).setup().get();
		ListView list = list(guests, R.id.yaoqing_guests_pull_refresh_view);
		// Invitation 12 starts with two guests.
		waitFor(() -> list.getCount() == 2);
		guests.findViewById(R.id.navBtnAdd).performClick();
		YaoQingGuestsUpdateActivity add = next(YaoQingGuestsUpdateActivity.class);
		// Submitting an empty form stores nothing, so the count stays at 2.
		add.findViewById(R.id.navBtnSubmit).performClick();
		assertEquals(2, rows("invite_guests").length());
		add.findViewById(R.id.img_pic).performClick();
		android.graphics.Bitmap picked = choosePhoto(add, Color.BLUE);
		android.widget.ImageView pic = add.findViewById(R.id.img_pic);
		waitFor(() -> pic.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) pic.getDrawable()).getBitmap() == picked);
		type(add, R.id.txt_name, "王老师");
		type(add, R.id.txt_zhicheng, "讲师");
		add.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(add, guests);
		// The new guest is added last, at position 2, and its picture is stored as a .jpg name.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("王老师", rowText(list, 2, R.id.txt_title));
		assertEquals(true, row("invite_guests", "name", "王老师").optString("pic").endsWith(".jpg"));

		// Row 0 is 陈明. The editor loads that name asynchronously before it is changed.
		tap(list, 0);
		YaoQingGuestsUpdateActivity edit = next(YaoQingGuestsUpdateActivity.class);
		waitFor(() -> ((EditText) edit.findViewById(R.id.txt_name)).getText().toString().equals("陈明"));
		type(edit, R.id.txt_name, "陈明明");
		edit.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(edit, guests);
		waitFor(() -> list.getAdapter().getCount() == 3 && rowText(list, 0, R.id.txt_title).equals("陈明明"));

		// Deleting row 0 removes 陈明明 and moves 赵敏 up to the top.
		longPress(list, 0);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("赵敏", rowText(list, 0, R.id.txt_title));
		assertNull(row("invite_guests", "name", "陈明明"));
	}

	@Test
	public void guestEditorShowsTheStoredPicture() throws Exception {
		YaoQingGuestsUpdateActivity edit = Robolectric.buildActivity(YaoQingGuestsUpdateActivity.class,
				to(YaoQingGuestsUpdateActivity.class).putExtra("invite_id", "12").putExtra("guests_id", "1")).setup().get();
		waitFor(() -> ((EditText) edit.findViewById(R.id.txt_name)).getText().toString().equals("陈明"));
		// With guests_id 1, the editor loads 陈明 and then the stored picture, whose colour the
		// image view must reach.
		waitFor(() -> colour(edit.findViewById(R.id.img_pic)) == 0xa05030);
	}

	@Test
	public void agendaAddEditAndDelete() throws Exception {
		YaoQingAgendaActivity agenda = Robolectric.buildActivity(YaoQingAgendaActivity.class, to(YaoQingAgendaActivity.class).putExtra("invite_id", "12")).setup().get();
		ListView list = list(agenda, R.id.yaoqing_agenda_pull_refresh_view);
		waitFor(() -> list.getCount() == 2);
		agenda.findViewById(R.id.navBtnAdd).performClick();
		YaoQingAgendaUpdateActivity add = next(YaoQingAgendaUpdateActivity.class);
		// A title without a start time is refused with a toast naming the start time.
		type(add, R.id.txt_title, "午餐交流");
		add.findViewById(R.id.navBtnSubmit).performClick();
		assertEquals("会议开始时间不能为空", ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.txt_start_time).performClick();
		// pickTime takes year, month, day, hour and minute. The field shows them as 2027年03月20日
		// 12:00, with the month padded to two digits.
		pickTime(2027, 3, 20, 12, 0);
		add.findViewById(R.id.txt_end_time).performClick();
		pickTime(2027, 3, 20, 13, 30);
		assertEquals("2027年03月20日 12:00", text(add, R.id.txt_start_time));
		add.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(add, agenda);
		waitFor(() -> list.getAdapter().getCount() == 3);
		// The new agenda item is added last, at position 2.
		assertEquals("午餐交流", rowText(list, 2, R.id.txt_title));

		// Position 1 is 主题演讲. Its edit must keep the count at 3 and change only that row.
		tap(list, 1);
		YaoQingAgendaUpdateActivity edit = next(YaoQingAgendaUpdateActivity.class);
		waitFor(() -> ((EditText) edit.findViewById(R.id.txt_title)).getText().toString().equals("主题演讲"));
		type(edit, R.id.txt_title, "年度主题演讲");
		edit.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(edit, agenda);
		waitFor(() -> list.getAdapter().getCount() == 3 && rowText(list, 1, R.id.txt_title).equals("年度主题演讲"));

		// Deletes the item added at position 2, leaving the two seeded items.
		longPress(list, 2);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertNull(row("invite_agenda", "title", "午餐交流"));
	}

	@Test
	public void contactRowsOpenTheirEditorsAndShowTheSavedValue() throws Exception {
		YaoQingContactActivity contact = Robolectric.buildActivity(YaoQingContactActivity.class, to(YaoQingContactActivity.class).putExtra("invite_id", "12")).setup().get();
		// The expected city is read from the stored row so the check does not depend on a fixed
		// seed value.
		String city = row("invite_contacts", "invite_id", "12").optString("city");
		waitFor(() -> text(contact, R.id.txtCity).equals(city));

		contact.findViewById(R.id.btn_cityHandler).performClick();
		YaoQingContactFormOneTextEdit text = next(YaoQingContactFormOneTextEdit.class);
		assertEquals(city, ((EditText) text.findViewById(R.id.editText)).getText().toString());
		// An emptied city is refused with a toast, and the editor stays open for the second
		// submit.
		type(text, R.id.editText, "");
		text.findViewById(R.id.navBtnSubmit).performClick();
		assertEquals("举办城市不能为空!", ShadowToast.getTextOfLatestToast());
		type(text, R.id.editText, "杭州");
		text.findViewById(R.id.navBtnSubmit).performClick();
		// The returned result must update both the screen text and the stored city.
		returnResult(text, contact);
		assertEquals("杭州", text(contact, R.id.txtCity));
		assertEquals("杭州", row("invite_contacts", "invite_id", "12").optString("city"));

		contact.findViewById(R.id.btn_storyTimeHandler).performClick();
		YaoQingContactFormOneTimeEdit time = next(YaoQingContactFormOneTimeEdit.class);
		time.findViewById(R.id.txt_time).performClick();
		pickTime(2027, 3, 19, 18, 0);
		time.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(time, contact);
		assertEquals("2027年03月19日 18:00", text(contact, R.id.txtStoryTime));

		contact.findViewById(R.id.btn_timeHandler).performClick();
		YaoQingContactTimeUpdateActivity period = next(YaoQingContactTimeUpdateActivity.class);
		// The period editor loads the stored start time first, and only then is the end time
		// picked.
		waitFor(() -> !text(period, R.id.txt_start_time).isEmpty());
		period.findViewById(R.id.txt_end_time).performClick();
		pickTime(2027, 3, 21, 17, 0);
		period.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(period, contact);
		// The contact row shows text that contains the new end time. The stored end_time uses the
		// same format.
		waitFor(() -> text(contact, R.id.txtTime).contains("2027年03月21日 17:00"));
		assertEquals("2027年03月21日 17:00", row("invite_contacts", "invite_id", "12").optString("end_time"));
	}

	@Test
	public void contactRowsStillOpenAndReturnWhenTheLoadFailed() throws Exception {
		// invite/get_contact fails from the start. The rows must still open their editors, and a
		// save must still reach storage.
		stub("fail&call=invite/get_contact");
		YaoQingContactActivity contact = Robolectric.buildActivity(YaoQingContactActivity.class, to(YaoQingContactActivity.class).putExtra("invite_id", "12")).setup().get();
		waitFor(() -> "网络异常，请联系管理员!".equals(ShadowToast.getTextOfLatestToast()));
		contact.findViewById(R.id.btn_cityHandler).performClick();
		YaoQingContactFormOneTextEdit text = next(YaoQingContactFormOneTextEdit.class);
		type(text, R.id.editText, "杭州");
		text.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(text, contact);
		assertEquals("杭州", row("invite_contacts", "invite_id", "12").optString("city"));
	}

	@Test
	public void signUpsPageAndDeleteTheRightRow() throws Exception {
		YaoQingAppActivity apps = Robolectric.buildActivity(YaoQingAppActivity.class,
				to(YaoQingAppActivity.class).putExtra("invite_id", "12").putExtra("navtitle", "报名管理")).setup().get();
		PullToRefreshListView pull = apps.findViewById(R.id.yaoqing_app_pull_refresh_view);
		ListView list = pull.getRefreshableView();
		waitFor(() -> list.getCount() == 10);
		assertEquals("报名人12", rowText(list, 0, R.id.txt_truename));
		scrollToEnd(list);
		pull(pull, false);
		waitFor(() -> list.getCount() == 12);
		// Deleting row 0 must remove 报名人12, the row that was pressed, so 12 rows become 11 with
		// 报名人11 on top.
		longPress(list, 0);
		waitFor(() -> list.getAdapter().getCount() == 11);
		assertEquals("报名人11", rowText(list, 0, R.id.txt_truename));
		assertNull(row("invite_apps", "truename", "报名人12"));
	}

	@Test
	public void signUpsLoadTheFailedPageOnTheNextPull() throws Exception {
		YaoQingAppActivity apps = Robolectric.buildActivity(YaoQingAppActivity.class, to(YaoQingAppActivity.class).putExtra("invite_id", "12")).setup().get();
		PullToRefreshListView pull = apps.findViewById(R.id.yaoqing_app_pull_refresh_view);
		ListView list = pull.getRefreshableView();
		waitFor(() -> list.getCount() == 10);
		// After the failed pull-up the count stays at 10, and the next pull loads both remaining
		// rows.
		pullUpFailing(pull, "invite/get_invite_app");
		assertEquals(10, list.getCount());
		pull(pull, false);
		waitFor(() -> list.getCount() == 12);
	}

	@Test
	public void signUpsPullDownShowsTheChangedRows() throws Exception {
		YaoQingAppActivity apps = Robolectric.buildActivity(YaoQingAppActivity.class, to(YaoQingAppActivity.class).putExtra("invite_id", "12")).setup().get();
		PullToRefreshListView pull = apps.findViewById(R.id.yaoqing_app_pull_refresh_view);
		ListView list = pull.getRefreshableView();
		waitFor(() -> list.getCount() == 10);
		assertEquals("报名人12", rowText(list, 0, R.id.txt_truename));
		// Renames sign-up 12, then pulls down so the refreshed top row must show Lucy.
		stub("set&table=invite_apps&key=id&value=12&field=truename&to=Lucy");
		pull(pull, true);
		waitFor(() -> rowText(list, 0, R.id.txt_truename).equals("Lucy"));
	}
}
