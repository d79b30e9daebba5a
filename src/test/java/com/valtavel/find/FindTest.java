/*
 * Exercises the discover and team areas after a logged-in start with mounted external storage. It
 * covers the discover web tab's share menu, back handling and link override. It covers the team
 * news list's paging, refresh and retry after a failed page, plus the news detail's replies,
 * pictures and delete. It also covers posting news with a category and pictures, and team
 * activities' join, quit, delete and create. Steps follow the app with next or nextIntent and
 * check both the screens and the server tables read through rows.
 */
package com.valtavel.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.valtavel.app.MainTabActivity;
import com.valtavel.app.R;
import com.valtavel.app.Screens;
import com.valtavel.layout.ShowBigImage;
import com.valtavel.pullrefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FindTest extends Screens {

	@Before
	public void loggedIn() throws Exception {
		login("13800000001", "123456");
		// Storage is reported as mounted, so flows that touch external storage see it as
		// available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}




	/**
	 * Returns every row whose key field equals value, unlike Screens.row, which returns only the
	 * first. getString throws if a row lacks the key.
	 */
	private static JSONArray rows(String table, String key, String value) throws Exception {
		JSONArray all = rows(table), out = new JSONArray();
		for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString(key).equals(value)) out.put(all.getJSONObject(i));
		return out;
	}

	@Test
	public void discoverTabSharesOpensAndGoesBack() throws Exception {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		tabs.findViewById(R.id.tab_find_new).performClick();
		// The discover tab builds its web view after the click, so the test waits until it exists.
		waitFor(() -> tabs.findViewById(R.id.webview) != null);
		WebView web = tabs.findViewById(R.id.webview);
		// user_id 1 is the user logged in by loggedIn.
		String page = "https://api.app.example/?m=find&a=index&user_id=1";
		assertEquals(page, shadowOf(web).getLastLoadedUrl());

		tabs.findViewById(R.id.navBtnShare).performClick();
		// Each chooseMenu taps an entry in the popup that the share button opened; the QQ share
		// reports success with a toast.
		chooseMenu("分享给QQ好友");
		waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(SHARE_MEDIA.QQ, UMServiceFactory.getUMSocialService("com.umeng.share").getLastPlatform());
		// Shared, browser and mail links are all the page URL with &is_share=1 appended.
		assertEquals(page + "&is_share=1", UMServiceFactory.getUMSocialService("com.umeng.share").getLastShared().getTargetUrl());
		chooseMenu("在浏览器打开");
		Intent browser = nextIntent();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(page + "&is_share=1"), browser.getData());
		chooseMenu("发送邮件");
		Intent mail = nextIntent();
		assertEquals(Uri.parse("mailto:"), mail.getData());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(page + "&is_share=1"));
		// a link in the page is opened once, by the app: a phone link dials and the page stays
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:13800000002"));
		assertEquals(Uri.parse("tel:13800000002"), nextIntent().getData());

		// Two history entries let the first back step to the earlier page without finishing; with
		// one page left, back finishes the tab activity.
		shadowOf(web).pushEntryToHistory(page);
		shadowOf(web).pushEntryToHistory(page + "&page=2");
		tabs.onBackPressed();
		assertFalse(tabs.isFinishing());
		assertEquals(page, web.getUrl());
		tabs.onBackPressed();
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void teamNewsTabOpensItsThreeLists() throws Exception {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		tabs.findViewById(R.id.tab_find).performClick();
		// The team tab's buttons exist only after the tab loads its page.
		waitFor(() -> tabs.findViewById(R.id.btnTeamNews) != null);
		tabs.findViewById(R.id.btnTeamNews).performClick();
		Intent news = nextIntent();
		assertEquals(FindTeamNewsActivity.class.getName(), news.getComponent().getClassName());
		// Team news opens with types "1".
		assertEquals("1", news.getStringExtra("types"));
		tabs.findViewById(R.id.btnTeamJb).performClick();
		FindTeamJieBaoActivity jb = next(FindTeamJieBaoActivity.class);
		assertEquals("团队捷报", text(jb, R.id.navTitle));
		ListView reports = ((PullToRefreshListView) jb.findViewById(R.id.teamnews_pull_refresh_view)).getRefreshableView();
		// Reports load on a real thread, so rows are read only once both have arrived.
		waitFor(() -> reports.getCount() == 2);
		assertEquals("晋升捷报：李娜晋升主管", rowText(reports, 0, R.id.txt_title));
		tabs.findViewById(R.id.btnTeamAct).performClick();
		assertEquals(FindTeamActActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void newsListPagesRefreshesAndOpensItems() throws Exception {
		FindTeamNewsActivity list = Robolectric.buildActivity(FindTeamNewsActivity.class,
				to(FindTeamNewsActivity.class).putExtra("types", "1").putExtra("nav_title", "团队动态")).setup().get();
		PullToRefreshListView pull = list.findViewById(R.id.teamnews_pull_refresh_view);
		ListView rows = pull.getRefreshableView();
		// The first load shows 10 rows with item 12 on top. Pulling up at the end adds the
		// remaining 2, and a pull-down refresh returns to the first 10.
		waitFor(() -> rows.getCount() == 10);
		assertEquals("团队动态12", rowText(rows, 0, R.id.txt_title));
		scrollToEnd(rows);
		pull(pull, false);
		waitFor(() -> rows.getCount() == 12);
		// The list must be back at its top before the downward pull counts as a refresh.
		rows.setSelection(0);
		waitFor(() -> rows.getFirstVisiblePosition() == 0);
		pull(pull, true);
		waitFor(() -> rows.getCount() == 10);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Intent detail = nextIntent();
		assertEquals(FindTeamNewsDetailActivity.class.getName(), detail.getComponent().getClassName());
		// news_id is taken from the tapped row.
		assertEquals("12", detail.getStringExtra("news_id"));
		list.findViewById(R.id.navBtnAdd).performClick();
		assertEquals(FindTeamNewsUpdateActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void newsListAsksForAFailedPageAgain() throws Exception {
		FindTeamNewsActivity list = Robolectric.buildActivity(FindTeamNewsActivity.class,
				to(FindTeamNewsActivity.class).putExtra("types", "1").putExtra("nav_title", "团队动态")).setup().get();
		PullToRefreshListView pull = list.findViewById(R.id.teamnews_pull_refresh_view);
		ListView rows = pull.getRefreshableView();
		waitFor(() -> rows.getCount() == 10);
		// pullUpFailing makes the next news_list call fail and waits for the footer to hide. A
		// second pull up must then load that same page, bringing the count to 12.
		pullUpFailing(pull, "find/news_list");
		pull(pull, false);
		waitFor(() -> rows.getCount() == 12);
	}

	@Test
	public void newsDetailRepliesShowsPicturesAndDeletes() throws Exception {
		FindTeamNewsDetailActivity detail = Robolectric.buildActivity(FindTeamNewsDetailActivity.class,
				to(FindTeamNewsDetailActivity.class).putExtra("news_id", "12").putExtra("title", "团队动态12")).setup().get();
		GridView replies = detail.findViewById(R.id.listview);
		waitFor(() -> replies.getCount() == 2);
		assertEquals("团队动态12", text(detail, R.id.txt_title));
		detail.findViewById(R.id.btn_send).performClick();
		// An empty reply is sent; after a pause and an idle, news 12 still has 2 replies, so
		// nothing was posted.
		Thread.sleep(200);
		waitFor(() -> true);
		assertEquals(2, rows("news_replies", "news_id", "12").length());
		((EditText) detail.findViewById(R.id.txt_replay_content)).setText("说得好");
		detail.findViewById(R.id.btn_send).performClick();
		waitFor(() -> replies.getCount() == 3);
		// The new reply is the third stored row for news 12.
		assertEquals("说得好", rows("news_replies", "news_id", "12").getJSONObject(2).getString("content"));

		detail.findViewById(R.id.img_pic).performClick();
		FindTeamNewsImageActivity pictures = next(FindTeamNewsImageActivity.class);
		assertEquals(2, ((GridView) pictures.findViewById(R.id.gridview)).getCount());

		detail.findViewById(R.id.navBtnMore).performClick();
		chooseMenu("删除");
		// Delete finishes the detail with RESULT_OK and removes the news row on the server.
		waitFor(detail::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals(0, rows("news", "news_id", "12").length());
	}

	@Test
	public void postNewsWithCategoryAndPicture() throws Exception {
		FindTeamNewsActivity list = Robolectric.buildActivity(FindTeamNewsActivity.class,
				to(FindTeamNewsActivity.class).putExtra("types", "1").putExtra("nav_title", "团队动态")).setup().get();
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.teamnews_pull_refresh_view)).getRefreshableView();
		waitFor(() -> rows.getCount() == 10);
		list.findViewById(R.id.navBtnAdd).performClick();
		FindTeamNewsUpdateActivity post = next(FindTeamNewsUpdateActivity.class);
		assertEquals("添加团队动态", text(post, R.id.navTitle));

		post.findViewById(R.id.btn_category).performClick();
		FindTeamNewsCategoryActivity category = next(FindTeamNewsCategoryActivity.class);
		ListView categories = category.findViewById(R.id.listview);
		waitFor(() -> categories.getCount() == 2);
		categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, 1);
		// returnResult hands the chosen category back to the post form, which shows its title on
		// the button.
		returnResult(category, post);
		assertEquals("团队活动", text(post, R.id.btn_category));

		post.findViewById(R.id.navBtnSubmit).performClick();
		waitForMessage("标题不能为空!");

		GridView pics = post.findViewById(R.id.gridview);
		// With no picture, the only cell is the add cell, which opens the photo dialog. After a
		// photo is added it takes position 0 and the grid holds 2.
		pics.performItemClick(pics.getAdapter().getView(0, null, pics), 0, 0);
		choosePhoto(post, Color.BLUE);
		waitFor(() -> pics.getCount() == 2);
		pics.performItemClick(pics.getAdapter().getView(0, null, pics), 0, 0);
		ShowBigImage big = next(ShowBigImage.class);
		// Deleting in the big view returns a result that removes the picture, so the grid is back
		// to 1 cell.
		big.findViewById(R.id.navBtnDelete).performClick();
		returnResult(big, post);
		assertEquals(1, pics.getCount());
		pics.performItemClick(pics.getAdapter().getView(0, null, pics), 0, 0);
		choosePhoto(post, Color.GREEN);
		waitFor(() -> pics.getCount() == 2);

		((EditText) post.findViewById(R.id.txt_title)).setText("新的团队动态");
		((EditText) post.findViewById(R.id.txt_content)).setText("今天团队开会。");
		post.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(post, list);
		// The list reloads on the post's result, with the new item on top.
		waitFor(() -> rows.getCount() > 0 && rowText(rows, 0, R.id.txt_title).equals("新的团队动态"));
		org.json.JSONObject saved = rows("news", "title", "新的团队动态").getJSONObject(0);
		assertEquals("团队活动", saved.getString("category_title"));
		// Only the second picture is saved; pics is split on |, escaped because split takes a
		// regex.
		assertEquals(1, saved.getString("pics").split("\\|").length);
	}

	@Test
	public void activitiesJoinQuitAndDeleteByCreator() throws Exception {
		FindTeamActActivity acts = Robolectric.buildActivity(FindTeamActActivity.class).setup().get();
		ListView list = ((PullToRefreshListView) acts.findViewById(R.id.teamact_pull_refresh_view)).getRefreshableView();
		waitFor(() -> list.getCount() == 2);
		// The two rows are told apart by title: other is the dinner row, and 1 - other is the
		// logged-in user's own activity.
		int other = rowText(list, 0, R.id.txt_title).equals("季度团队聚餐") ? 0 : 1;

		list.performItemClick(list.getAdapter().getView(other, null, list), other, other);
		FindTeamActDetailActivity dinner = next(FindTeamActDetailActivity.class);
		Button action = dinner.findViewById(R.id.btn_submit);
		waitFor(() -> text(dinner, R.id.txt_user_name).equals("李娜"));
		// For someone else's activity the user has not joined, the button offers to join.
		assertEquals("我要报名", action.getText().toString());
		String before = rowText(list, other, R.id.txt_app_num);
		action.performClick();
		returnResult(dinner, acts);
		// The row's participant text changes once the join result reaches the list.
		waitFor(() -> !rowText(list, other, R.id.txt_app_num).equals(before));
		assertTrue(rowText(list, other, R.id.txt_app_num).endsWith("1人参加"));
		// The join is stored as one act_apps row for user 1.
		assertEquals(1, rows("act_apps", "user_id", "1").length());
		list.performItemClick(list.getAdapter().getView(other, null, list), other, other);
		FindTeamActDetailActivity joined = next(FindTeamActDetailActivity.class);
		// Reopened, the button offers to quit, and the members grid holds 1 entry.
		waitFor(() -> ((Button) joined.findViewById(R.id.btn_submit)).getText().toString().equals("退出活动"));
		assertEquals(1, ((GridView) joined.findViewById(R.id.appgridview)).getCount());
		joined.findViewById(R.id.btn_submit).performClick();
		returnResult(joined, acts);
		// Quitting removes the user's act_apps row.
		assertEquals(0, rows("act_apps", "user_id", "1").length());

		int mine = 1 - other;
		list.performItemClick(list.getAdapter().getView(mine, null, list), mine, mine);
		FindTeamActDetailActivity training = next(FindTeamActDetailActivity.class);
		// For the user's own activity the button offers to delete; deleting leaves one activity in
		// the list.
		waitFor(() -> ((Button) training.findViewById(R.id.btn_submit)).getText().toString().equals("删除该活动"));
		assertEquals(1, ((GridView) training.findViewById(R.id.appgridview)).getCount());
		training.findViewById(R.id.btn_submit).performClick();
		returnResult(training, acts);
		waitFor(() -> list.getCount() == 1);
	}


	@Test
	public void createActivityShowsInTheList() throws Exception {
		FindTeamActActivity acts = Robolectric.buildActivity(FindTeamActActivity.class).setup().get();
		ListView list = ((PullToRefreshListView) acts.findViewById(R.id.teamact_pull_refresh_view)).getRefreshableView();
		waitFor(() -> list.getCount() == 2);
		acts.findViewById(R.id.navBtnAdd).performClick();
		FindTeamActUpdateActivity form = next(FindTeamActUpdateActivity.class);
		form.findViewById(R.id.navBtnSubmit).performClick();
		// Submitting without a category stops at this message.
		waitForMessage("请选择分类");
		form.findViewById(R.id.btn_category).performClick();
		FindTeamActCategoryActivity category = next(FindTeamActCategoryActivity.class);
		ListView categories = category.findViewById(R.id.listview);
		waitFor(() -> categories.getCount() == 2);
		categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
		returnResult(category, form);
		assertEquals("培训", text(form, R.id.btn_category));
		form.findViewById(R.id.btn_upload).performClick();
		choosePhoto(form, Color.YELLOW);
		((EditText) form.findViewById(R.id.txt_title)).setText("产品说明会");
		((EditText) form.findViewById(R.id.txt_content)).setText("介绍新产品。");
		((EditText) form.findViewById(R.id.txt_address)).setText("深圳会议中心");
		form.findViewById(R.id.txt_start_time).performClick();
		// pickTime takes a 1-based month and gives the picker month - 1, so 5 here shows as 05.
		pickTime(2027, 5, 1, 9, 30);
		form.findViewById(R.id.txt_end_time).performClick();
		pickTime(2027, 5, 1, 17, 0);
		assertEquals("2027-05-01 09:30", text(form, R.id.txt_start_time));
		// The picture upload runs on its own thread, so the test waits on the files table before
		// submitting.
		waitFor(() -> rows("files").length() > 20);
		form.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(form, acts);
		waitFor(() -> list.getCount() == 3);
		assertEquals("产品说明会", rowText(list, 0, R.id.txt_title));
		org.json.JSONObject saved = rows("acts", "title", "产品说明会").getJSONObject(0);
		// The end time is stored in the same year-month-day hour:minute form the field shows.
		assertEquals("2027-05-01 17:00", saved.getString("end_time"));
		// The uploaded picture is saved under a .jpg name.
		assertTrue(saved.getString("pic").endsWith(".jpg"));
	}
}
