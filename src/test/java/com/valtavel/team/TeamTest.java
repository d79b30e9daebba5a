/*
 * Robolectric tests for the team screens: the team tab's paged list, member detail and contact
 * pages, search, a member's team, today's new members, the advisory line, chat and SMS invites.
 * Each test starts logged in as user 1; tests that need another user's view or a changed
 * membership log in again mid-test. Lists fill in after `setup`, so tests wait on row counts, then
 * page with `pull` (false loads more, true refreshes) and read rows through `rowText` or adapter
 * views. `pullUpFailing` makes a named request fail once, so a test can check that the next pull
 * asks for the same page again.
 */
package com.valtavel.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.valtavel.app.MainTabActivity;
import com.valtavel.app.R;
import com.valtavel.app.Screens;
import com.valtavel.layout.WebViewPreview;
import com.valtavel.me.MeActivity;
import com.valtavel.me.MeYaoQingActivity;
import com.valtavel.pullrefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class TeamTest extends Screens {

	/**
	 * Every test starts as user 1, the member whose downline, search and chat results the
	 * assertions expect.
	 */
	@Before
	public void loggedIn() throws Exception {
		login("13800000001", "123456");
	}



	@Test
	public void teamTabListsDownlineWithRefreshPagingAndItsButtons() throws Exception {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		tabs.findViewById(R.id.tab_team).performClick();
		// The team tab builds its list only after the tab click, so the view is looked up after it
		// exists.
		waitFor(() -> tabs.findViewById(R.id.team_pull_refresh_view) != null);
		PullToRefreshListView pull = tabs.findViewById(R.id.team_pull_refresh_view);
		ListView list = pull.getRefreshableView();
		// The first page has 10 members; the first row's name, place and count are read from its
		// adapter view.
		waitFor(() -> list.getCount() == 10);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("李娜", ((TextView) first.findViewById(R.id.txt_title)).getText().toString());
		assertEquals("广东 广州", ((TextView) first.findViewById(R.id.txt_city)).getText().toString());
		assertEquals("1", ((TextView) first.findViewById(R.id.txt_num)).getText().toString());

		// a failed load-more loses no page: pulling again brings page 2
		pullUpFailing(pull, "team/user_list");
		// After the failed load-more, a pull-up has to fetch page 2, which adds 3 rows (10 to 13).
		pull(pull, false);
		waitFor(() -> list.getCount() == 13);
		// Scrolling to the top comes before the pull-down so it refreshes the list back to the
		// first page of 10.
		list.setSelection(0);
		waitFor(() -> list.getFirstVisiblePosition() == 0);
		pull(pull, true);
		waitFor(() -> list.getCount() == 10);

		first.findViewById(R.id.btn_user).performClick();
		Intent detail = nextIntent();
		assertEquals(TeamUserDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The user id travels as the string "2", the id the detail page reads.
		assertEquals("2", detail.getStringExtra("user_id"));
		first.findViewById(R.id.btn_user_team).performClick();
		assertEquals("李娜的团队", nextIntent().getStringExtra("nav_title"));
		// The team button on row 2 starts no activity.
		list.getAdapter().getView(2, null, list).findViewById(R.id.btn_user_team).performClick();
		assertNull(shadowOf(tabs).getNextStartedActivity());

		// `buttons` and `screens` are parallel arrays: clicking `buttons[i]` must start
		// `screens[i]`.
		int[] buttons = { R.id.btn_new, R.id.btn_zhitui, R.id.navBtnSearch, R.id.btn_yaoqing, R.id.navImgUser };
		Class<?>[] screens = { TeamUserListActivity.class, TeamShangXianActivity.class, TeamParentListActivity.class, MeYaoQingActivity.class, MeActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			tabs.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), nextIntent().getComponent().getClassName());
		}
	}

	@Test
	public void memberPageGatesContactAndOpensSiteAndChat() throws Exception {
		// User 2 gets a site, so their detail page offers the site button checked below.
		stub("set&table=users&key=user_id&value=2&field=is_mysite&to=1");
		Intent open = to(TeamUserDetailActivity.class).putExtra("user_id", "2").putExtra("truename", "李娜");
		TeamUserDetailActivity page = Robolectric.buildActivity(TeamUserDetailActivity.class, open).setup().get();
		waitFor(() -> text(page, R.id.txt_name).equals("李娜"));
		assertEquals("用户名：lina", text(page, R.id.txt_job));
		page.findViewById(R.id.btn_homesite_go).performClick();
		WebViewPreview site = next(WebViewPreview.class);
		assertEquals("李娜的个人事业网站", text(site, R.id.navTitle));

		// User 1 is not yet a member, so contact details are refused with a message and nothing is
		// started.
		page.findViewById(R.id.btn_team_detail_contact).performClick();
		waitForMessage("请尽快开通会员");
		assertNull(shadowOf(page).getNextStartedActivity());

		page.findViewById(R.id.btn_send).performClick();
		Intent chat = nextIntent();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat id is "a" followed by the user id, so user 2 becomes "a2".
		assertEquals("a2", chat.getStringExtra("userId"));

		// User 1 becomes a member and logs in again so the session picks up the change; the same
		// intent then opens the contact page.
		stub("set&table=users&key=user_id&value=1&field=is_mysite&to=1");
		login("13800000001", "123456");
		TeamUserDetailActivity asMember = Robolectric.buildActivity(TeamUserDetailActivity.class, open).setup().get();
		asMember.findViewById(R.id.btn_team_detail_contact).performClick();
		assertEquals(TeamUserContactActivity.class.getName(), nextIntent().getComponent().getClassName());

		// On the user's own page, the send button refuses a chat with oneself.
		Intent self = to(TeamUserDetailActivity.class).putExtra("user_id", "1").putExtra("truename", "张伟");
		TeamUserDetailActivity mine = Robolectric.buildActivity(TeamUserDetailActivity.class, self).setup().get();
		waitFor(() -> text(mine, R.id.txt_name).equals("张伟"));
		mine.findViewById(R.id.btn_send).performClick();
		assertEquals("无法与自己进行对话", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contactPageShowsDetailsAndCalls() throws Exception {
		// Here the user id is passed as an int 2, unlike the string extras the other screens get.
		TeamUserContactActivity contact = Robolectric.buildActivity(TeamUserContactActivity.class, to(TeamUserContactActivity.class).putExtra("user_id", 2)).setup().get();
		waitFor(() -> text(contact, R.id.txt_user_contact_mobile).equals("13800000002"));
		assertEquals("lina@mail.example", text(contact, R.id.txt_user_contact_email));
		assertEquals("wx_lina", text(contact, R.id.txt_user_contact_weixin));
		contact.findViewById(R.id.lin_user_contact_mobile).performClick();
		Intent call = nextIntent();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:13800000002"), call.getData());
	}

	@Test
	public void searchListsMatchingMembersWithPaging() throws Exception {
		TeamParentListActivity search = Robolectric.buildActivity(TeamParentListActivity.class, to(TeamParentListActivity.class).putExtra("nav_title", "查找")).setup().get();
		PullToRefreshListView pull = search.findViewById(R.id.team_search_pull_refresh_view);
		ListView list = pull.getRefreshableView();
		waitFor(() -> list.getCount() == 10);
		((EditText) search.findViewById(R.id.txt_keywords)).setText("队员1");
		waitFor(() -> list.getCount() == 7);
		assertEquals("队员10", rowText(list, 0, R.id.txt_title));

		((EditText) search.findViewById(R.id.txt_keywords)).setText("队员");
		waitFor(() -> list.getCount() == 10);
		scrollToEnd(list);
		pull(pull, false);
		// The broader keyword pages past 10; one pull-up brings the total to exactly 12, with 队员16
		// last.
		waitFor(() -> list.getCount() >= 12);
		assertEquals(12, list.getCount());
		assertEquals("队员16", rowText(list, 11, R.id.txt_title));
		((EditText) search.findViewById(R.id.txt_keywords)).setText("王强");
		waitFor(() -> list.getCount() == 1);
		assertEquals("王强", rowText(list, 0, R.id.txt_title));
	}

	@Test
	public void searchShowsOnlyTheLastKeywordsResults() throws Exception {
		TeamParentListActivity search = Robolectric.buildActivity(TeamParentListActivity.class, to(TeamParentListActivity.class).putExtra("nav_title", "查找")).setup().get();
		ListView list = ((PullToRefreshListView) search.findViewById(R.id.team_search_pull_refresh_view)).getRefreshableView();
		waitFor(() -> list.getCount() == 10);
		((EditText) search.findViewById(R.id.txt_keywords)).setText("队员1");
		((EditText) search.findViewById(R.id.txt_keywords)).setText("王强");
		waitFor(() -> list.getCount() == 1);
		// The sleep and the empty wait let a late reply for the first keyword arrive, so the count
		// check catches it overwriting the list.
		Thread.sleep(500);
		waitFor(() -> true);
		assertEquals(1, list.getCount());
		assertEquals("王强", rowText(list, 0, R.id.txt_title));
	}

	@Test
	public void membersTeamPages() throws Exception {
		// Passing user_id 1 lists that member's team under the given title, 10 rows and then 3
		// more after a pull-up.
		Intent open = to(TeamParentListActivity.class).putExtra("nav_title", "张伟的团队").putExtra("user_id", "1");
		TeamParentListActivity team = Robolectric.buildActivity(TeamParentListActivity.class, open).setup().get();
		assertEquals("张伟的团队", text(team, R.id.navTitle));
		PullToRefreshListView pull = team.findViewById(R.id.team_search_pull_refresh_view);
		ListView list = pull.getRefreshableView();
		waitFor(() -> list.getCount() == 10);
		scrollToEnd(list);
		pull(pull, false);
		waitFor(() -> list.getCount() == 13);
		assertEquals("队员15", rowText(list, 12, R.id.txt_title));
	}

	@Test
	public void todaysNewMembersAndAdvisoryLine() throws Exception {
		// Type 2 lists today's new members; in the base data there are two, 队员15 and 队员16.
		Intent open = to(TeamUserListActivity.class).putExtra("nav_title", "今日最新加入").putExtra("types", 2);
		TeamUserListActivity today = Robolectric.buildActivity(TeamUserListActivity.class, open).setup().get();
		ListView list = ((PullToRefreshListView) today.findViewById(R.id.tadayteam_pull_refresh_view)).getRefreshableView();
		waitFor(() -> list.getCount() == 2);
		assertEquals("队员15", rowText(list, 0, R.id.txt_title));
		assertEquals("队员16", rowText(list, 1, R.id.txt_title));

		TeamShangXianActivity line = Robolectric.buildActivity(TeamShangXianActivity.class).setup().get();
		ListView advisors = line.findViewById(R.id.listview);
		waitFor(() -> advisors.getCount() == 2);
		assertEquals("张伟", rowText(advisors, 0, R.id.txt_title));
		assertEquals("李娜", rowText(advisors, 1, R.id.txt_title));
	}

	@Test
	public void todaysListAsksForAFailedPageAgain() throws Exception {
		// Users 2 to 14 are stamped with today's date; with the two members already added today,
		// the list reaches 13 + 2 = 15.
		for (int i = 2; i <= 14; i++) stub("set&table=users&key=user_id&value=" + i + "&field=added_date&to=" + java.time.LocalDate.now());
		Intent open = to(TeamUserListActivity.class).putExtra("nav_title", "今日最新加入").putExtra("types", 2);
		TeamUserListActivity today = Robolectric.buildActivity(TeamUserListActivity.class, open).setup().get();
		PullToRefreshListView pull = today.findViewById(R.id.tadayteam_pull_refresh_view);
		ListView list = pull.getRefreshableView();
		waitFor(() -> list.getCount() == 10);
		pullUpFailing(pull, "team/user_list2");
		// A failed page shows the network error toast; the next pull must still load the rest,
		// reaching 15.
		assertEquals("网络异常，请联系管理员!", ShadowToast.getTextOfLatestToast());
		pull(pull, false);
		waitFor(() -> list.getCount() == 15);
	}

	@Test
	public void chatMessageReachesTheOtherUsersConversation() throws Exception {
		Intent open = to(ChatActivity.class).putExtra("userId", "a2").putExtra("chatType", 1).putExtra("app_username", "李娜");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		ListView list = chat.findViewById(R.id.chat_list);
		int before = list.getCount();
		// An empty message adds no row.
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals(before, list.getCount());
		// The nano-time suffix makes the text unique to this run, so the other side's last message
		// can be matched to it.
		String text = "你好 " + System.nanoTime();
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals(before + 1, list.getCount());
		assertEquals(text, ((TextView) list.getAdapter().getView(before, null, list).findViewById(R.id.txt_msg)).getText().toString());

		// Logging in as user 2 and opening the chat with "a1" must show the sent text as the
		// conversation's last row.
		login("13800000002", "123456");
		Intent back = to(ChatActivity.class).putExtra("userId", "a1").putExtra("chatType", 1).putExtra("app_username", "张伟");
		ListView theirs = Robolectric.buildActivity(ChatActivity.class, back).setup().get().findViewById(R.id.chat_list);
		assertEquals(text, ((TextView) theirs.getAdapter().getView(theirs.getCount() - 1, null, theirs).findViewById(R.id.txt_msg)).getText().toString());
	}

	@Test
	public void inviteBySms() throws Exception {
		TeamInviteActivity invite = Robolectric.buildActivity(TeamInviteActivity.class).setup().get();
		invite.findViewById(R.id.btn_yq_sms).performClick();
		Intent sms = nextIntent();
		assertEquals(Uri.parse("smsto:"), sms.getData());
		// The invite body ends with user 1's site URL and goes to an empty SMS address.
		assertTrue(sms.getStringExtra("sms_body").endsWith("http://site.app.example/1"));
	}
}
