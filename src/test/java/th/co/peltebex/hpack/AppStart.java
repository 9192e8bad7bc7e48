/*
 * Boots Phone with a mobile connection, launches the app, and follows each started activity in
 * turn until none starts another, printing each class name and saving a screenshot. main runs this
 * single test through JUnitCore and turns its outcome into the exit code. NATIVE graphics mode
 * makes drawn views produce real pixels for the PNG files.
 */
package th.co.peltebex.hpack;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README; not one of the tests): the stand-in servers, then the phone's part.
 * Launches SplashActivity from the launcher, follows each activity that the app starts, and
 * saves a PNG of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Phone.boot(ConnectivityManager.TYPE_MOBILE);
		Activity screen = Phone.launch();
		save(screen, "1-splash");
		// Numbering starts at 2 because the splash screen was saved as 1; the loop ends when
		// Phone.follow returns null.
		for (int n = 2; (screen = Phone.follow(screen)) != null; n++) {
			System.out.println("started " + screen.getClass().getName());
			if (screen instanceof MainActivity) {
				// Waits for a page link and a flag icon so the screenshot is not of a half-loaded
				// screen; the result is not asserted, so a timeout still carries on.
				Phone.waitFor(screen, () -> MainActivity.mLink != null && MainActivity.flagIcon != null);
				Phone.run(screen, 500);
				save(screen, n + "-main");
				ListView drawer = (ListView) screen.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
				System.out.println("page " + MainActivity.mLink + ", language " + MainActivity.mMenuItem.getTitle()
						+ ", drawer rows " + drawer.getCount());
				((MainActivity) screen).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
				Phone.run(screen, 1000);
				save(screen, n + "-drawer");
			} else {
				save(screen, n + "-" + screen.getClass().getSimpleName());
			}
		}
	}

	private static void save(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		File file = new File("target/screens/" + name + ".png");
		// Creates target/screens on first use, relative to the working directory.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Phone.draw(decor).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
