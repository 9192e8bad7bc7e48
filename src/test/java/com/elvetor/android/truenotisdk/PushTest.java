/*
 * Robolectric tests that drive a push from end to end. A RECEIVE broadcast reaches
 * GcmBroadcastReceiver, the GcmIntentService it starts is run by hand, and the last posted
 * notification is inspected along with the toast shown beside it. The first test checks how push
 * extras become the notification text, icon, big-picture style, and the tap intent that opens
 * ConditionDialog. The second checks the default sound, vibration and red LED, and that the
 * TrueNotiSdk setters switch them off for the next push.
 */
package com.elvetor.android.truenotisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvetor.android.truenotisdk.activities.ConditionDialog;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import th.co.peltebex.hpack.Phone;

/** A push, from the broadcast of Android's push service to the notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = Phone.boot(ConnectivityManager.TYPE_MOBILE);
	}

	/** Delivers the push as the push service does, and runs the service that the receiver starts. */
	private Notification deliver(Intent push) {
		context.sendBroadcast(push.addCategory(context.getPackageName()));
		// Idling the main looper delivers the broadcast, so onReceive has already requested the
		// service when it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric records started services but does not run them, so onHandleIntent is called
		// directly with the same intent.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		// Runs anything the service posted to the main looper before the notifications are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Takes the newest notification, so each call returns the one its own push produced even
		// after earlier pushes in the same test.
		return all.get(all.size() - 1);
	}

	/** The sender's icon, as the push's toast shows it beside the notification's. */
	private static int icon() {
		ImageView logo = ShadowToast.getLatestToast().getView().findViewById(R.id.logo);
		// Maps the drawable back to the resource id it was created from, so the result can be
		// compared with R.drawable constants.
		return shadowOf(logo.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aPushPostsANotificationThatOpensTheDialog() {
		String button = "{\"title\":\"Open\",\"action\":\"url\",\"value\":\"http://portal.lifestyle-app.example/promo\"}";
		Notification n = deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("alert", "Weekend promo").putExtra("full_title", "Get 1 GB free this weekend")
				.putExtra("sender_name", "TrueYou").putExtra("ref", "r-17").putExtra("positive_button", button)
				.putExtra("picture_url", "https://app.example/images/flag/en.png"));
		assertEquals("Weekend promo", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Get 1 GB free this weekend", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.noti_sdk_trueyou, icon());
		// A picture_url is expected to make the notification use BigPictureStyle, which the
		// template extra records.
		assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals("Weekend promo", ShadowToast.getLatestToast().getView().<TextView>findViewById(R.id.text).getText().toString());

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ConditionDialog.class.getName(), tap.getComponent().getClassName());
		assertEquals("r-17", tap.getStringExtra("noti_ref"));
		assertEquals("Get 1 GB free this weekend", tap.getStringExtra("message"));
		assertEquals("TrueYou", tap.getStringExtra("sender"));
		assertEquals(button, tap.getStringExtra("positive"));
		// A button slot absent from the push is expected to stay absent from the tap intent.
		assertNull(tap.getStringExtra("negative"));
	}

	@Test
	public void typesIconsAndTheSettingsShapeTheNotification() {
		// Uses noti_full_title instead of full_title and gives no sender_name, so the text still
		// fills and the icon falls back to the package's own.
		Notification n = deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Hello").putExtra("noti_full_title", "Hello there"));
		assertEquals("Hello there", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("the app's icon by package", R.drawable.noti_sdk_hpack, icon());
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
		assertEquals(Color.RED, n.ledARGB);

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Built only for its setters; the test expects these settings to reach the service that
		// handles the next push.
		TrueNotiSdk sdk = new TrueNotiSdk(host, "2");
		sdk.setTurnOnSound(false);
		sdk.setTurnOnVibrate(false);
		sdk.setTurnOnLed(false);
		n = deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages"));
		// Only the prefix of a deleted_messages title is checked; the rest is not fixed by the
		// test.
		assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("Deleted messages on server: "));
		assertNull(n.sound);
		assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
		assertEquals(0, n.ledARGB);
	}
}
