/*
 * Robolectric tests of TrueNotiSdk's subscription flow against StandInServer: subscribing,
 * switching pushes off, unsubscribing, and each failure answer. Setting a listener starts the
 * work, and the Answer callback records the outcome, which await polls through Phone.waitFor. The
 * SDK's stored state is read back from the SharedPreferences named after the package. The server
 * side is read from StandInServer.subscriptions, keyed by app id, a slash and ANDROID_ID.
 */
package com.elvetor.android.truenotisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;
import th.co.peltebex.hpack.Phone;

/** Subscribe, pushes on or off, unsubscribe, settings. */
@RunWith(RobolectricTestRunner.class)
public class TrueNotiSdkTest {

	private Activity activity;
	private SharedPreferences prefs;

	/** Records what the SDK answers. */
	static class Answer implements TrueNotiSdk.OnSubscribeCallback, TrueNotiSdk.OnUnsubscribeCallback {
		/**
		 * volatile because the callback can run on a different thread from the one polling in
		 * await.
		 */
		volatile String result;
		volatile boolean onMainThread;

		@Override
		public void onCallbackSuccess() {
			// Records whether the answer arrived on the main looper, which the last test asserts.
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
			result = "success";
		}

		@Override
		public void onCallbackFailure(String reason) {
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
			result = reason;
		}
	}

	@Before
	public void setUp() throws Exception {
		Phone.boot(ConnectivityManager.TYPE_MOBILE);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The SDK's keys, such as NOTI_SDK_REG_ID, are read from this package-named file, which is
		// separate from the default preferences file.
		prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
	}

	private String await(Answer answer) throws InterruptedException {
		// Fails the test if Phone.waitFor gives up, instead of returning a null result.
		assertTrue(Phone.waitFor(activity, () -> answer.result != null));
		return answer.result;
	}

	private String subscribe(TrueNotiSdk sdk) throws InterruptedException {
		Answer answer = new Answer();
		// Setting the listener is what starts the subscription; the answer arrives later.
		sdk.setOnSubscribeListener(answer);
		return await(answer);
	}

	@Test
	public void subscribeOnMobileThenTurnOffAndUnsubscribe() throws Exception {
		TrueNotiSdk sdk = new TrueNotiSdk(activity, "2");
		sdk.setRefId("campaign-7");
		assertEquals("success", subscribe(sdk));
		Map<String, String> sub = StandInServer.subscriptions.get("2/" + Phone.ANDROID_ID);
		// The server receives the number with the 66 prefix, while getMsisdn returns it with a
		// leading 0: 66812345678 versus 0812345678.
		assertEquals("66812345678", sub.get("msisdn"));
		assertEquals("campaign-7", sub.get("ref_id"));
		assertEquals(prefs.getString("NOTI_SDK_REG_ID", null), sub.get("device_token"));
		assertEquals("2", prefs.getString("NOTI_SDK_APP_ID", null));
		assertTrue(sdk.isSubscribed());
		assertEquals("0812345678", sdk.getMsisdn());

		// pushes off, on Wi-Fi now: the stored msisdn and registration are sent again with status 0
		Phone.network(ConnectivityManager.TYPE_WIFI);
		TrueNotiSdk again = new TrueNotiSdk(activity, "2");
		Answer off = new Answer();
		again.setOnUpdateListener(false, off);
		assertEquals("success", await(off));
		assertEquals("0", StandInServer.subscriptions.get("2/" + Phone.ANDROID_ID).get("status"));
		assertEquals(sub.get("device_token"), StandInServer.subscriptions.get("2/" + Phone.ANDROID_ID).get("device_token"));
		assertFalse(again.getTurnOnNotification());

		// unsubscribe
		Answer unsubscribed = new Answer();
		again.setOnUnsubscribeListener(unsubscribed);
		assertEquals("success", await(unsubscribed));
		assertFalse(StandInServer.subscriptions.containsKey("2/" + Phone.ANDROID_ID));
		assertFalse(again.isSubscribed());
		// Unsubscribing clears the stored msisdn to an empty string and resets the notification
		// switch to on.
		assertEquals("", again.getMsisdn());
		assertTrue(again.getTurnOnNotification());

		Answer twice = new Answer();
		again.setOnUnsubscribeListener(twice);
		// A second unsubscribe fails with the generic failure message formatted around Not
		// subscribed.
		assertEquals(activity.getString(R.string.notisdk_message_failure, "Not subscribed"), await(twice));
	}

	@Test
	public void subscribeFailsWithoutAnMsisdnAConnectionOrAServer() throws Exception {
		Phone.network(ConnectivityManager.TYPE_WIFI);
		// On Wi-Fi with no stored msisdn, no number can be obtained, so the operator failure
		// message is expected.
		assertEquals(activity.getString(R.string.notisdk_message_failure_truemove), subscribe(new TrueNotiSdk(activity, "2")));

		Phone.network(null);
		// With no network at all, the connect failure is reported instead.
		assertEquals(activity.getString(R.string.notisdk_message_failure_connect), subscribe(new TrueNotiSdk(activity, "2")));

		Phone.network(ConnectivityManager.TYPE_MOBILE);
		// An empty operator_msisdn from the server is expected to fail the same way as being on
		// Wi-Fi.
		StandInServer.data.put("operator_msisdn", "");
		assertEquals(activity.getString(R.string.notisdk_message_failure_truemove), subscribe(new TrueNotiSdk(activity, "2")));

		// With the server stopped, the server failure is expected and no subscription is recorded.
		StandInServer.stop();
		assertEquals(activity.getString(R.string.notisdk_message_failure_server), subscribe(new TrueNotiSdk(activity, "2")));
		assertFalse(StandInServer.subscriptions.containsKey("2/" + Phone.ANDROID_ID));
	}

	@Test
	public void aFailedGcmRegistrationAnswersOnTheMainThread() throws Exception {
		Phone.network(ConnectivityManager.TYPE_WIFI);
		// A stored msisdn lets the flow pass the number lookup even on Wi-Fi, so it reaches
		// registration.
		prefs.edit().putString("NOTI_SDK_MSISDN", "66812345678").apply();
		List<Runnable> tasks = new ArrayList<>();
		// Captures AsyncTask work instead of running it, so the network can be cut between
		// scheduling and running.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Answer answer = new Answer();
		new TrueNotiSdk(activity, "2").setOnSubscribeListener(answer);
		Phone.network(null);
		// Runs the captured task on a plain thread, so the answer must be posted back to the main
		// looper to satisfy the onMainThread check.
		new Thread(tasks.get(0)).start();
		// The registration error code itself is expected as the failure reason.
		assertEquals("SERVICE_NOT_AVAILABLE", await(answer));
		assertTrue(answer.onMainThread);
	}
}
