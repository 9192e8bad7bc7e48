/*
 * Tests the launch path from SplashActivity through the update check, in which ForceUpdateSdk asks
 * StandInServer's /api/version, to MainActivity. Each test boots with mobile data. Phone.next
 * consumes the next started activity, so a null from it shows that nothing was started. Tests
 * change the server's answers through StandInServer.data, which boot reloads, so an edit lasts
 * only for its own test.
 */
package th.co.peltebex.hpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The splash, then the update check, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() throws Exception {
		Phone.boot(ConnectivityManager.TYPE_MOBILE);
	}

	@Test
	public void splashFadesOnceADayThenTheMainScreenOpens() throws Exception {
		Activity splash = Phone.launch();
		assertNotNull("the splash shows", splash.findViewById(R.id.layout));

		Activity main = Phone.follow(splash);
		assertTrue(main instanceof MainActivity);
		assertTrue(splash.isFinishing());

		Activity again = Phone.launch();
		assertNull("no splash within 24 hours", again.findViewById(R.id.layout));
		assertTrue(Phone.follow(again) instanceof MainActivity);
	}

	@Test
	public void noConnectionShowsTheErrorAndStays() throws Exception {
		Phone.network(null);
		Activity splash = Phone.launch();
		// With no active network, the update check fails before any request. The app shows
		// error_connect as a toast and starts nothing.
		Phone.run(splash, 3000);
		assertEquals(splash.getString(R.string.error_connect), ShadowToast.getTextOfLatestToast());
		assertNull(Phone.next());
		assertFalse(splash.isFinishing());
	}

	@Test
	public void withoutAnUpdateAnswerTheSplashOpensTheMainScreen() throws Exception {
		// With an empty apps array, /api/version answers 404. The update check treats the missing
		// version_code as a failure, and the splash still opens the main screen.
		StandInServer.data.put("apps", new org.json.JSONArray());
		assertTrue(Phone.follow(Phone.launch()) instanceof MainActivity);
	}

	@Test
	public void aNewerVersionAsksToUpdateOrLater() throws Exception {
		JSONObject app = StandInServer.data.getJSONArray("apps").getJSONObject(0);
		// A version_code of 99 is above the installed one, so the check shows the update dialog
		// instead of opening the next screen.
		app.put("version_code", 99);
		Activity splash = Phone.launch();
		assertTrue(Phone.waitFor(splash, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNull("no screen opens while it asks", Phone.next());

		// Update only starts the store's VIEW activity; the dialog and the splash stay. Later then
		// opens the main screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work that the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=th.co.peltebex.hpack",
				shadowOf(splash).getNextStartedActivity().getDataString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Phone.follow(splash) instanceof MainActivity);

		// app is the same object held in StandInServer.data, so the next answer carries force
		// true.
		app.put("force", true);
		Activity forced = Phone.launch();
		// The old dialog is still recorded as the latest, so the test waits for a different
		// object.
		assertTrue(Phone.waitFor(forced, () -> ShadowAlertDialog.getLatestAlertDialog() != dialog));
		// The forced dialog sets no negative button, so that button stays hidden.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
	}
}
