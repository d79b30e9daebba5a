// The start command (mvn -q test -Dtest=Start [-Dmobile=… -Dpassword=…]): runs the stand-in server and the
// app in Robolectric from its launcher, lets the splash run, prints the screen that shows and writes it to
// target/start.png. With a mobile and password it starts as a user whose login was saved earlier.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.valtavel.app.MainActivity;
import com.valtavel.app.MyApplication;
import com.valtavel.sqlite.StUser;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		System.out.println("stand-in server on 127.0.0.1:" + Server.start());
		com.valtavel.app.Screens.warmUpGraphics();
		String mobile = System.getProperty("mobile", ""), password = System.getProperty("password", "");
		if (!mobile.isEmpty()) {
			StUser saved = new StUser();
			saved.setUserId(0);
			saved.setTeamId(0);
			saved.setMemberType(0);
			saved.setAddedDate(0);
			saved.setMobile(mobile);
			saved.setPassword(password);
			MyApplication.getInstance().setUser(saved);
		}
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int quiet = 0; quiet < 100; quiet++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				quiet = 0;
			}
		}
		View v = screen.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("showing: " + screen.getClass().getName() + " (picture: target/start.png)");
	}
}
