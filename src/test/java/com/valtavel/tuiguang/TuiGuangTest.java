/*
 * Drives the promotion screens under Robolectric as a logged-in user whose stored rows use user_id
 * 1. The screens covered are the me tab and its site gate, the personal site with its template
 * picker, the story editor, the news list, albums with photos, and the franchise page. Each test
 * builds an activity and clicks its views. It follows the started intents with next or nextIntent
 * and checks both the widgets and the stored rows that row and rows read back. Asynchronous loads
 * are awaited by polling conditions with waitFor, and stub calls either change stored data or make
 * a named call fail before the step that must see it.
 */
package com.valtavel.tuiguang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavel.app.MainTabActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.app.R;
import com.valtavel.app.Screens;
import com.valtavel.layout.DeleteDialog;
import com.valtavel.layout.WebViewPreview;
import com.valtavel.me.MeAccountActivity;
import com.valtavel.me.MeContactActivity;
import com.valtavel.me.MeMysiteActivity;
import com.valtavel.me.MeMysiteTemplateActivity;
import com.valtavel.me.MeSetActivity;
import com.valtavel.pullrefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class TuiGuangTest extends Screens {

	@Before
	public void loggedIn() throws Exception {
		// Every test starts logged in with these credentials, and the rows the tests later inspect
		// are keyed on user_id 1.
		login("13800000001", "123456");
		// Marks external storage as mounted, so the steps that pick, store or save pictures find
		// it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}




	/**
	 * Helper that taps a row or cell through the view's item-click listener without real touch
	 * events.
	 */
	private static void click(android.widget.AdapterView<?> list, int position) {
		// A fresh row view is built from the adapter and passed with the position as both position
		// and id. The position must be below the adapter's count, or getView has no item to bind.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}


	@Test
	public void meTabShowsProfileOpensRowsAndGatesTheSite() throws Exception {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		tabs.findViewById(R.id.tab_me).performClick();
		// The profile loads asynchronously, so the wait first checks that the name view exists
		// before it compares the text.
		waitFor(() -> tabs.findViewById(R.id.txt_truename) != null && text(tabs, R.id.txt_truename).equals("张伟"));
		assertEquals("帐号：zhangwei", text(tabs, R.id.txt_username));
		// Before the site flag is set, this tap must only show the status notice and start no
		// activity.
		tabs.findViewById(R.id.btn_homesite_go).performClick();
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.txt_homesite_status).getVisibility());
		assertEquals(null, shadowOf(tabs).getNextStartedActivity());
		// rows and screens are parallel arrays: the button at index i must start the activity at
		// the same index.
		int[] rows = { R.id.navBtnSet, R.id.btn_account, R.id.btn_contact };
		Class<?>[] screens = { MeSetActivity.class, MeAccountActivity.class, MeContactActivity.class };
		for (int i = 0; i < rows.length; i++) {
			tabs.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), nextIntent().getComponent().getClassName());
		}
		// Changes the stored name and turns on is_mysite, then delivers an OK result as though the
		// account screen had finished. The tab must reload, show 张大伟 and now let the site button
		// through.
		stub("set&table=users&key=user_id&value=1&field=truename&to=" + java.net.URLEncoder.encode("张大伟", "UTF-8"));
		stub("set&table=users&key=user_id&value=1&field=is_mysite&to=1");
		shadowOf(tabs).receiveResult(to(MeAccountActivity.class), android.app.Activity.RESULT_OK, null);
		waitFor(() -> text(tabs, R.id.txt_truename).equals("张大伟"));
		tabs.findViewById(R.id.btn_homesite_go).performClick();
		// With is_mysite now 1, the same button that was blocked before starts the site screen and
		// passes its address as the url extra.
		Intent site = nextIntent();
		assertEquals(MeMysiteActivity.class.getName(), site.getComponent().getClassName());
		assertEquals("http://site.app.example/1", site.getStringExtra("url"));
	}

	@Test
	public void siteScreenPreviewsChoosesTemplateAndManages() throws Exception {
		// Built directly with the truename and url extras that the site screen reads, skipping the
		// me tab.
		MeMysiteActivity site = Robolectric.buildActivity(MeMysiteActivity.class,
				to(MeMysiteActivity.class).putExtra("truename", "张伟").putExtra("url", "http://site.app.example/1")).setup().get();
		site.findViewById(R.id.btn_homesite_go).performClick();
		// The preview title is the truename extra followed by a fixed suffix, so 张伟 becomes
		// 张伟的个人事业网站.
		assertEquals("张伟的个人事业网站", text(next(WebViewPreview.class), R.id.navTitle));
		site.findViewById(R.id.btn_homesite_mymanage).performClick();
		assertEquals(TuiGuangSendMng.class.getName(), nextIntent().getComponent().getClassName());
		site.findViewById(R.id.btn_homesite_template).performClick();
		MeMysiteTemplateActivity templates = next(MeMysiteTemplateActivity.class);
		GridView grid = templates.findViewById(R.id.gridview);
		// The template grid fills asynchronously. Four templates are expected, and position 0
		// starts ticked as the current choice.
		waitFor(() -> grid.getCount() == 4);
		assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_checked).getVisibility());
		// Tapping position 2 must store template_id 3, one above the grid position. The wait polls
		// the stored row because the save is asynchronous.
		click(grid, 2);
		waitFor(() -> "3".equals(row("users", "user_id", "1").optString("template_id")));
		// Only one tick shows at a time: the new choice gains it and position 0 loses it.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.img_checked).getVisibility());
		assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_checked).getVisibility());
	}

	@Test
	public void storyShowsAndEditSavesTextAndPicture() throws Exception {
		TuiGuangSendMng manage = Robolectric.buildActivity(TuiGuangSendMng.class).setup().get();
		// Row 0 of the management list opens the story screen.
		click((ListView) manage.findViewById(R.id.listview), 0);
		TuiGuangMyStory story = next(TuiGuangMyStory.class);
		waitFor(() -> text(story, R.id.imgTguangContent).equals("我的创业故事……"));
		story.findViewById(R.id.navBtnEdit).performClick();
		TuiGuangMyStoryEdit edit = next(TuiGuangMyStoryEdit.class);
		waitFor(() -> ((EditText) edit.findViewById(R.id.txtTgStoryContent)).getText().toString().equals("我的创业故事……"));
		// The stored my2 picture name is captured before editing, so the test can prove that the
		// save replaced it.
		String before = row("stories", "user_id", "1").getString("my2");
		edit.findViewById(R.id.btnMyStoryMy2).performClick();
		// choosePhoto supplies a bitmap of the given colour as the picked image. The wait compares
		// by identity, so the image view must show that exact bitmap object, not a copy.
		android.graphics.Bitmap picked = choosePhoto(edit, Color.MAGENTA);
		android.widget.ImageView my2 = edit.findViewById(R.id.imgTguangMy2);
		waitFor(() -> my2.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) my2.getDrawable()).getBitmap() == picked);
		((EditText) edit.findViewById(R.id.txtTgStoryContent)).setText("新的故事");
		edit.findViewById(R.id.navBtnSubmit).performClick();
		// Hands the editor's result back to the story screen, which must reload and show the new
		// text.
		returnResult(edit, story);
		waitFor(() -> text(story, R.id.imgTguangContent).equals("新的故事"));
		JSONObject saved = row("stories", "user_id", "1");
		assertTrue(saved.getString("my2").endsWith(".jpg"));
		assertFalse(saved.getString("my2").equals(before));
	}

	@Test
	public void newsListPagesAddsEditsAndDeletes() throws Exception {
		TuiGuangMyNewsList news = Robolectric.buildActivity(TuiGuangMyNewsList.class).setup().get();
		PullToRefreshListView pull = news.findViewById(R.id.tuiguang_newslist_view);
		ListView list = pull.getRefreshableView();
		// The first page holds 30 rows with the newest on top, so the top row is 我的资讯32.
		waitFor(() -> list.getCount() == 30);
		assertEquals("我的资讯32", rowText(list, 0, R.id.title));
		View pictured = list.getAdapter().getView(0, null, list);
		android.widget.ImageView img = pictured.findViewById(R.id.leftIcon);
		// The same row view is kept in pictured so the next step can reuse it. The wait lasts
		// until the loaded picture's colour 0x50b0a0 appears.
		waitFor(() -> colour(img) == 0x50b0a0);
		list.getAdapter().getView(1, pictured, list); // 我的资讯31 has no picture
		// Recycling that view for a row without a picture must replace the earlier picture with
		// 0xbbbbbb rather than keep 0x50b0a0.
		assertEquals(0xbbbbbb, colour(img));
		// Pulling up at the end loads the next page: 30 rows plus the remaining 2 give 32.
		scrollToEnd(list);
		pull(pull, false);
		waitFor(() -> list.getCount() == 32);

		news.findViewById(R.id.navBtnAdd).performClick();
		TuiGuangMyNewsAdd add = next(TuiGuangMyNewsAdd.class);
		((EditText) add.findViewById(R.id.txtNewsTitle)).setText("新资讯");
		// A title without content is refused with a message, and the screen stays open for the
		// second submit.
		add.findViewById(R.id.navBtnSubmit).performClick();
		waitForMessage("内容不能为空");
		((EditText) add.findViewById(R.id.txtNewsContent)).setText("资讯内容");
		add.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(add, news);
		// After the add screen returns, the list reloads with the new item on top. Because no
		// picture was chosen, the pic field is stored empty.
		waitFor(() -> list.getAdapter().getCount() > 0 && rowText(list, 0, R.id.title).equals("新资讯"));
		assertEquals("", row("my_news", "title", "新资讯").getString("pic"));

		// Tapping the top row opens the editor, which fills the title and content asynchronously.
		click(list, 0);
		TuiGuangMyNewsEdit edit = next(TuiGuangMyNewsEdit.class);
		EditText editTitle = edit.findViewById(R.id.txtNewsTitle);
		waitFor(() -> editTitle.getText().toString().equals("新资讯"));
		assertEquals("资讯内容", ((EditText) edit.findViewById(R.id.txtNewsContent)).getText().toString());
		editTitle.setText("改过的资讯");
		edit.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(edit, news);
		waitFor(() -> list.getAdapter().getCount() > 0 && rowText(list, 0, R.id.title).equals("改过的资讯"));
		// The edit changes the row in place: 32 seeded items plus the one added make 33.
		assertEquals(33, rows("my_news").length());

		// A long press opens the delete dialog, and cancelling it must leave all 33 rows.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		DeleteDialog ask = (DeleteDialog) ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.btn_cancel).performClick();
		assertEquals(33, rows("my_news").length());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		// Confirming the delete removes the edited item, and the reload puts 我的资讯32 back on top.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
		waitFor(() -> list.getAdapter().getCount() > 0 && rowText(list, 0, R.id.title).equals("我的资讯32"));
		assertEquals(null, row("my_news", "title", "改过的资讯"));
	}

	@Test
	public void newsLoadsTheNextPageAfterAFailedOne() throws Exception {
		TuiGuangMyNewsList news = Robolectric.buildActivity(TuiGuangMyNewsList.class).setup().get();
		PullToRefreshListView pull = news.findViewById(R.id.tuiguang_newslist_view);
		ListView list = pull.getRefreshableView();
		waitFor(() -> list.getCount() == 30);
		// career/my_news fails during this pull-up. The next pull must still end at 32 rows, so
		// the failed attempt must not skip a page.
		pullUpFailing(pull, "career/my_news");
		pull(pull, false);
		waitFor(() -> list.getCount() == 32);
	}

	@Test
	public void newsListStaysUsableWhenTheReloadAfterADeleteFails() throws Exception {
		TuiGuangMyNewsList news = Robolectric.buildActivity(TuiGuangMyNewsList.class).setup().get();
		ListView list = ((PullToRefreshListView) news.findViewById(R.id.tuiguang_newslist_view)).getRefreshableView();
		waitFor(() -> list.getCount() == 30);
		// The failure stub is set before the delete, so the reload after the delete is the call
		// that fails. The wait detects this as a toast beyond the count taken just before.
		stub("fail&call=career/my_news");
		int toasts = ShadowToast.shownToastCount();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		// The delete itself still reached storage even though the reload failed.
		assertEquals(null, row("my_news", "title", "我的资讯32"));
		pull(list, false); // the user drags the list before it fills again
		// The drag must finish against the failing reload and leave the list empty rather than
		// stuck mid-refresh.
		waitFor(() -> list.getCount() == 0);
	}

	/** Scrolls a grid to its end and pulls it up twice: the first load fails, the second is the user's retry. */
	private static void failThenLoadMore(GridView grid, String call) throws Exception {
		// Selecting the last cell and waiting until it is visible puts the grid at its end before
		// the pull-up.
		grid.setSelection(grid.getCount() - 1);
		waitFor(() -> grid.getLastVisiblePosition() == grid.getCount() - 1);
		stub("fail&call=" + call);
		// The toast count taken before the failing pull lets the wait detect the error toast. The
		// retry pull runs only after that toast, so it follows a failed load that has finished.
		int toasts = ShadowToast.shownToastCount();
		pull(grid, false);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		pull(grid, false);
	}

	/**
	 * Opens the photo grid for album 31 with the title and id extras it reads, and returns once
	 * the first page of 30 photos has loaded.
	 */
	private static TuiGuangMyphotoViewList album31() throws InterruptedException {
		TuiGuangMyphotoViewList photos = Robolectric.buildActivity(TuiGuangMyphotoViewList.class,
				to(TuiGuangMyphotoViewList.class).putExtra("navtitle", "相册31").putExtra("album_id", "31")).setup().get();
		GridView pics = photos.findViewById(R.id.gridview);
		waitFor(() -> pics.getCount() == 30);
		return photos;
	}

	@Test
	public void albumsAndPhotosLoadTheNextPageAfterAFailedOne() throws Exception {
		TuiGuangMyAlbum albums = Robolectric.buildActivity(TuiGuangMyAlbum.class).setup().get();
		GridView grid = albums.findViewById(R.id.gridview);
		waitFor(() -> grid.getCount() == 30);
		failThenLoadMore(grid, "career/my_album");
		// 30 albums on the first page plus one more after the retry gives 31.
		waitFor(() -> grid.getCount() == 31);

		GridView pics = album31().findViewById(R.id.gridview);
		failThenLoadMore(pics, "career/my_photo");
		// This album has 32 photos, so the retry takes the grid from 30 to 32.
		waitFor(() -> pics.getCount() == 32);
	}

	@Test
	public void deleteTicksStayWithTheirPhotos() throws Exception {
		TuiGuangMyphotoViewList photos = album31();
		// The more menu switches the grid into delete mode. The grid is looked up again after the
		// switch.
		photos.findViewById(R.id.navBtnMore).performClick();
		chooseMenu("删除图片");
		GridView deleting = photos.findViewById(R.id.gridview);
		waitFor(() -> deleting.getCount() == 30);
		View cell = deleting.getAdapter().getView(0, null, deleting);
		// Ticking position 0 and then recycling its view for position 1 must hide the tick, while
		// a fresh view for position 0 still shows it. Ticks follow the photo, not the reused cell.
		deleting.performItemClick(cell, 0, 0);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.check).getVisibility());
		assertEquals(View.GONE, deleting.getAdapter().getView(1, cell, deleting).findViewById(R.id.check).getVisibility());
		assertEquals(View.VISIBLE, deleting.getAdapter().getView(0, null, deleting).findViewById(R.id.check).getVisibility());
		// Cancelling leaves delete mode, and no tick remains on the browsing grid.
		photos.findViewById(R.id.btn_cancel).performClick();
		GridView browsing = photos.findViewById(R.id.gridview);
		waitFor(() -> browsing.getCount() == 30);
		assertEquals(View.GONE, browsing.getAdapter().getView(0, null, browsing).findViewById(R.id.check).getVisibility());
	}

	@Test
	public void albumsAndPhotos() throws Exception {
		TuiGuangMyAlbum albums = Robolectric.buildActivity(TuiGuangMyAlbum.class).setup().get();
		GridView grid = albums.findViewById(R.id.gridview);
		waitFor(() -> grid.getCount() == 30);
		// Brings the last of the 30 albums into view so the pull-up loads the 31st.
		grid.setSelection(29);
		waitFor(() -> grid.getLastVisiblePosition() == 29);
		pull(grid, false);
		waitFor(() -> grid.getCount() == 31);

		albums.findViewById(R.id.navBtnAdd).performClick();
		TuiGuangMyAlbumAdd add = next(TuiGuangMyAlbumAdd.class);
		// Submitting with an empty title must not store an album.
		add.findViewById(R.id.navBtnSubmit).performClick();
		assertEquals(null, row("albums", "title", ""));
		((EditText) add.findViewById(R.id.txtTitle)).setText("年会");
		add.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(add, albums);
		waitFor(() -> grid.getAdapter().getCount() > 0 && rowText(grid, 0, R.id.title).equals("年会"));

		// Position 1 opens an album whose grid reaches 32 photos after a pull-up, with 照片1 in the
		// last cell.
		click(grid, 1);
		TuiGuangMyphotoViewList photos = next(TuiGuangMyphotoViewList.class);
		GridView pics = photos.findViewById(R.id.gridview);
		waitFor(() -> pics.getCount() == 30);
		pics.setSelection(29);
		waitFor(() -> pics.getLastVisiblePosition() == 29);
		pull(pics, false);
		waitFor(() -> pics.getCount() == 32);
		assertEquals("照片1", rowText(pics, 31, R.id.title));

		photos.findViewById(R.id.navBtnMore).performClick();
		chooseMenu("上传图片");
		TuiGuangMyphotoAdd addPhoto = next(TuiGuangMyphotoAdd.class);
		((EditText) addPhoto.findViewById(R.id.txtTitle)).setText("合影");
		// A title without a picture is refused, so the photo count stays at 32.
		addPhoto.findViewById(R.id.navBtnSubmit).performClick();
		assertEquals(32, rows("photos").length());
		addPhoto.findViewById(R.id.btnUpload).performClick();
		android.graphics.Bitmap picked = choosePhoto(addPhoto, Color.CYAN);
		android.widget.ImageView pic = addPhoto.findViewById(R.id.imgPic);
		waitFor(() -> pic.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) pic.getDrawable()).getBitmap() == picked);
		addPhoto.findViewById(R.id.navBtnSubmit).performClick();
		returnResult(addPhoto, photos);
		GridView reloaded = photos.findViewById(R.id.gridview);
		// After the upload returns, the grid reloads with 合影 first.
		waitFor(() -> reloaded.getAdapter().getCount() > 0 && rowText(reloaded, 0, R.id.title).equals("合影"));

		photos.findViewById(R.id.navBtnMore).performClick();
		chooseMenu("删除图片");
		GridView ticking = photos.findViewById(R.id.gridview);
		waitFor(() -> ticking.getCount() == 30);
		// The title at position 2 is remembered, ticked, and then the tick is cancelled. That
		// photo must survive the delete later on.
		String kept = rowText(ticking, 2, R.id.title);
		click(ticking, 2);
		photos.findViewById(R.id.btn_cancel).performClick();
		GridView browsing = photos.findViewById(R.id.gridview);
		waitFor(() -> browsing.getCount() == 30);
		// Delete mode is entered again and positions 0 and 1 are ticked. A tick carried over from
		// the cancelled round would also remove the remembered photo.
		photos.findViewById(R.id.navBtnMore).performClick();
		chooseMenu("删除图片");
		GridView deleting = photos.findViewById(R.id.gridview);
		waitFor(() -> deleting.getCount() == 30);
		click(deleting, 0);
		click(deleting, 1);
		photos.findViewById(R.id.btn_submit).performClick();
		// 32 photos plus the upload make 33, and deleting the two ticked photos leaves 31.
		waitFor(() -> rows("photos").length() == 31);
		assertEquals(null, row("photos", "title", "合影"));
		assertTrue(row("photos", "title", kept) != null);

		// The submit button disappears once the grid leaves delete mode, so the grid is read again
		// only after that.
		waitFor(() -> photos.findViewById(R.id.btn_submit) == null);
		GridView after = photos.findViewById(R.id.gridview);
		waitFor(() -> after.getAdapter().getCount() == 30);
		click(after, 0);
		TuiGuangMyphotoView one = next(TuiGuangMyphotoView.class);
		// A fixed pause before the image view is read; the wait after it still polls until the
		// loaded colour appears.
		Thread.sleep(500);
		android.widget.ImageView shown = one.findViewById(R.id.imgPic);
		waitFor(() -> colour(shown) != -1 && colour(shown) != 0xbbbbbb);
		one.findViewById(R.id.navBtnMore).performClick();
		chooseMenu("保存到手机");
		// The save toast is a fixed prefix followed by the file path. Stripping the prefix gives
		// the path, and that file must have content.
		String toast = ShadowToast.getTextOfLatestToast().toString();
		assertTrue(toast.startsWith("保存到手机："));
		assertTrue(new java.io.File(toast.substring("保存到手机：".length())).length() > 0);
	}

	@Test
	public void franchisePagePreviewsAndChoosesTemplate() throws Exception {
		TuiGuangZhaoShangActivity zs = Robolectric.buildActivity(TuiGuangZhaoShangActivity.class,
				to(TuiGuangZhaoShangActivity.class).putExtra("truename", "张伟").putExtra("url", "http://zs.app.example/1")).setup().get();
		// Follows the same steps as the site screen, but with its own title suffix and template
		// field: grid position 1 must store zs_template_id 2.
		zs.findViewById(R.id.btn_homesite_go).performClick();
		WebViewPreview page = next(WebViewPreview.class);
		assertEquals("张伟的招商单页", text(page, R.id.navTitle));
		zs.findViewById(R.id.btn_homesite_template).performClick();
		TuiGuangZsTemplateActivity templates = next(TuiGuangZsTemplateActivity.class);
		GridView grid = templates.findViewById(R.id.gridview);
		waitFor(() -> grid.getCount() == 3);
		click(grid, 1);
		waitFor(() -> "2".equals(row("users", "user_id", "1").optString("zs_template_id")));
		assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.img_checked).getVisibility());
	}
}
