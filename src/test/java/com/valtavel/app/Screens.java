package com.valtavel.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the screen tests: a freshly seeded stand-in server and helpers to follow the app from screen to screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {

	/**
	 * Static, so the warm-up runs once per JVM rather than once per test. It is read and written
	 * only under warmUpGraphics' class lock.
	 */
	private static boolean graphicsReady;

	/**
	 * Every test starts by resetting the stub server's data, so no test sees rows left by another.
	 */
	@Before
	public void resetServer() throws Exception {
		stub.Server.start();
		stub("reset");
		// Runs before the test builds any activity whose worker threads might decode pictures.
		warmUpGraphics();
	}

	/**
	 * Decodes and encodes a picture once on this thread before the app's worker threads do: the native
	 * graphics library initialises itself on first use, and two threads doing that at once can hang the JVM.
	 */
	public static synchronized void warmUpGraphics() {
		if (graphicsReady) return;
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		// Touches both PNG and JPEG, and each of the three decode entry points (bytes, stream,
		// file), once.
		for (android.graphics.Bitmap.CompressFormat f : new android.graphics.Bitmap.CompressFormat[] { android.graphics.Bitmap.CompressFormat.PNG,
				android.graphics.Bitmap.CompressFormat.JPEG }) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			b.compress(f, 90, out);
			byte[] bytes = out.toByteArray();
			android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			android.graphics.BitmapFactory.decodeStream(new java.io.ByteArrayInputStream(bytes));
			try {
				java.io.File file = java.io.File.createTempFile("warm", ".img");
				java.nio.file.Files.write(file.toPath(), bytes);
				android.graphics.BitmapFactory.decodeFile(file.getPath());
				file.delete();
			} catch (java.io.IOException e) {
				// On failure graphicsReady stays false, so the next test tries the warm-up again.
				throw new AssertionError(e);
			}
		}
		graphicsReady = true;
	}

	/** Calls the stand-in server's own test calls, e.g. stub("table&name=installs"). */
	public static JSONObject stub(String call) throws Exception {
		// The call is appended unencoded, so its own '&' pairs become more query parameters:
		// "table&name=installs" gives a=table and name=installs.
		try (InputStream in = new URL("http://stub.test/?m=stub&a=" + call).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The rows of one of the stand-in server's tables. */
	public static org.json.JSONArray rows(String table) {
		try {
			// Network and JSON errors become AssertionError, so callers need not declare
			// exceptions.
			return stub("table&name=" + table).getJSONArray("data");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main thread, moving its clock on, until the condition holds (the app's HTTP runs on real threads). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 400 rounds of 100 ms looper time plus a 25 ms real sleep: 40 s of main-thread
		// clock and about 10 s of wall time, plus the time spent checking.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return;
			Thread.sleep(25);
		}
		// One last check after the loop, so a condition that became true during the final sleep
		// still passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Waits for the next screen the app starts and returns that intent. */
	public static Intent nextIntent() throws InterruptedException {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the lambda keeps it in next[0];
		// polling again would yield the following intent or null.
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertNotNull(next[0]);
		return next[0];
	}

	/** Logs in through the login screen as a user does, leaving the saved login behind. */
	public static void login(String mobile, String password) throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((android.widget.EditText) login.findViewById(R.id.txt_username)).setText(mobile);
		((android.widget.EditText) login.findViewById(R.id.txt_password)).setText(password);
		login.findViewById(R.id.btn_submit).performClick();
		// Consumes the tab-screen intent here, so later nextIntent calls see only screens started
		// after login.
		org.junit.Assert.assertEquals(MainTabActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	public static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	/** Hands the result a finished screen set back to the screen that started it for a result. */
	public static void returnResult(Activity child, Activity parent) throws InterruptedException {
		waitFor(child::isFinishing);
		// The result code and intent are read only after the child is finishing.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Drags a finger down (or up) across a view, as a user pulls a list. */
	public static void pull(android.view.View view, boolean down) throws InterruptedException {
		// The drag covers the middle 60% of the height. For a view 500 px high, a pull down goes
		// from y=100 to y=400.
		float x = view.getWidth() / 2f, from = view.getHeight() * (down ? 0.2f : 0.8f), to = view.getHeight() * (down ? 0.8f : 0.2f);
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves 10 ms apart, each a fifth of the way. The up event comes 10 ms after the
			// last move.
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 5, 0));
		}
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, x, to, 0));
	}

	/** Pulls a list up for its next page while the stand-in fails that call, and waits until the failed load has ended. */
	public static void pullUpFailing(com.valtavel.pullrefresh.PullToRefreshListView pull, String call) throws Exception {
		scrollToEnd(pull.getRefreshableView());
		stub("fail&call=" + call);
		pull(pull, false);
		waitFor(() -> pull.getChildAt(2).getVisibility() == android.view.View.GONE); // the load-more footer hides when a load ends
	}

	/** Scrolls a list to its last row. */
	public static void scrollToEnd(android.widget.ListView list) throws InterruptedException {
		// Selection takes effect at layout, so the looper is run until the last row is on screen.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
	}

	/**
	 * Answers the open CameraDialog with the album, as the user picks a photo and crops it: the screen gets
	 * the picked photo, then the crop of the given colour. Returns the cropped bitmap.
	 */
	public static android.graphics.Bitmap choosePhoto(Activity screen, int color) {
		// Order matters: the crop request is expected only after the pick result has been
		// delivered.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_photo).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		org.junit.Assert.assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
		org.junit.Assert.assertEquals("com.android.camera.action.CROP", crop.getAction());
		android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
		cropped.eraseColor(color);
		// The crop comes back as a bitmap in the "data" extra, not as a URI.
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		return cropped;
	}

	public static Intent to(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	/** The first row of a stand-in table whose field has the value, or null. */
	public static JSONObject row(String table, String key, String value) {
		org.json.JSONArray all = rows(table);
		// The first match is returned; later duplicates are ignored.
		for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i).optString(key).equals(value)) return all.optJSONObject(i);
		return null;
	}

	/** The colour an image view shows at its corner, or -1 when it shows no picture. */
	public static int colour(android.widget.ImageView img) {
		// Masking off alpha turns pure blue into 0x0000ff. The masked value is never negative, so
		// it cannot be confused with -1.
		return img.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				? ((android.graphics.drawable.BitmapDrawable) img.getDrawable()).getBitmap().getPixel(0, 0) & 0xffffff : -1;
	}

	/** The text of a view in a row of a list or grid, as its adapter shows it. */
	public static String rowText(android.widget.AdapterView<?> list, int position, int id) {
		// Builds a fresh row view from the adapter, so the row need not be on screen.
		return ((android.widget.TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Waits until a message dialog (Global.Message and the like) with this text is showing. */
	public static void waitForMessage(String message) throws InterruptedException {
		// String.valueOf turns the dialog's CharSequence message into a String, so equals can
		// match it.
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog
				&& d.isShowing() && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))));
	}

	/** Taps the entry of that title in the top-right popup menu that is showing. */
	public static void chooseMenu(String title) {
		android.widget.ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listViewMenu);
		for (int i = 0; i < menu.getCount(); i++) {
			// Menu items are maps with a "title" key. The first item with a matching title is
			// tapped.
			if (((java.util.Map<?, ?>) menu.getAdapter().getItem(i)).get("title").equals(title)) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
				return;
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	/** Answers the date picker that is showing, then the time picker it opens. */
	public static void pickTime(int year, int month, int day, int hour, int minute) {
		android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Date picker months are 0-based, so the 1-based month given here is shifted down: 5
		// becomes 4.
		date.updateDate(year, month - 1, day);
		date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click, so the time picker is showing before it is fetched.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.app.TimePickerDialog time = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Opens the next screen the app starts, as the system would, checking that it is of the given class. */
	public static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
		Intent intent = nextIntent();
		org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Builds the activity from the started intent itself, so its extras reach the screen.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
