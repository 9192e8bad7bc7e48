/*
 * Drives a Robolectric phone for the app's tests. boot restarts StandInServer, clears the app's
 * static fields, writes ANDROID_ID and sets the network. launch opens SplashActivity from a
 * launcher intent. The clock moves only through run, which idles the main looper in 16 ms steps
 * and draws the decor view after each step. waitFor and follow repeat those frames against real
 * time, so work on other threads, such as the HTTP answers, has time to finish. next turns each
 * activity the app asked for into a built one, so tests call boot first and then launch or
 * startApp.
 */
package th.co.peltebex.hpack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;


import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/**
 * The phone's part around the app under Robolectric, for the tests and AppStart: its id and
 * network, the sticky connectivity broadcast that Android keeps, the launcher, frames drawn
 * while the clock runs, and the activities that the app asks to start.
 */
public final class Phone {

	/**
	 * boot writes this into Settings.Secure, and tests compare the unique_key header with it.
	 */
	public static final String ANDROID_ID = "5f3a9c1e7b2d4a60";

	/** Starts the stand-in servers afresh in this JVM and boots the phone on the given network. */
	public static Context boot(Integer networkType) throws Exception {
		// stop comes before start because start returns at once while a server is up. Restarting
		// reloads the data and empties subscriptions, languages and receipts, so no test sees
		// another test's edits.
		StandInServer.stop();
		StandInServer.start();
		// a new process: the app's static state starts afresh
		MainActivity.MSISDN = "";
		MainActivity.mLink = null;
		MainActivity.mMenuItem = null;
		MainActivity.flagIcon = null;
		PlaceholderFragment.mWebView = null;
		Context context = RuntimeEnvironment.getApplication();
		// It is written before any activity is built, so every read of ANDROID_ID in the run,
		// including the GCM registration id derived from it, sees this value.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		network(networkType);
		return context;
	}

	/** A connected network of that type (ConnectivityManager.TYPE_*), or none for null; then the broadcast. */
	public static void network(Integer type) {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null type there is no active network, which both the update check and GCM
		// register treat as no connection.
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		// It is sticky so that a receiver registered later still gets the last state. It is sent
		// for null too, so listeners hear about the loss.
		context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Taps the app's icon on the launcher. */
	public static Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("th.co.peltebex.hpack", SplashActivity.class.getName());
		// setup() runs create, start, resume and visible, so whatever the splash queues in
		// onCreate is pending when this returns.
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	/** Runs the clock for ms, drawing the screen every frame. */
	public static void run(Activity activity, long ms) {
		// The clock moves in 16 ms steps, so ms = 3000 runs 188 frames (t = 0 … 2992) and advances
		// the looper by 3008 ms. An ms of 0 or less runs no frame.
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
			draw(activity.getWindow().getDecorView());
		}
	}

	/** Runs frames until the condition holds, for up to 15 s of real time. */
	public static boolean waitFor(Activity activity, BooleanSupplier condition) throws InterruptedException {
		// The deadline is in real time, not looper time. Each pass runs one frame and then sleeps
		// 5 ms.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
		while (System.nanoTime() < deadline) {
			run(activity, 16);
			// The condition is tested only after a frame, so one that already holds still costs a
			// frame. On timeout the result is false.
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(5);
		}
		return false;
	}

	/** Runs frames until the app asks for its next activity, and starts it. */
	public static Activity follow(Activity from) throws InterruptedException {
		Activity[] next = new Activity[1];
		// The one-slot array lets the lambda keep the activity that next() builds as a side
		// effect.
		waitFor(from, () -> (next[0] = next()) != null);
		// This is null when 15 s pass with no started activity; callers that cast it then fail.
		return next[0];
	}

	/** Launches the app and follows it to the main screen with its feed loaded. */
	public static MainActivity startApp() throws InterruptedException {
		MainActivity main = (MainActivity) follow(launch());
		// boot sets mLink to null, so this waits until the app sets it again in this run.
		waitFor(main, () -> MainActivity.mLink != null);
		return main;
	}

	/** Starts the next activity of this app that was asked for, or null when there is none. */
	public static Activity next() {
		// getNextStartedActivity takes the intent off the queue. An intent without a component,
		// such as a market: VIEW, is consumed here and gives null.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null)
			return null;
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			// An intent naming a class that is not on the classpath fails the test.
			throw new AssertionError(e);
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Draws into a new bitmap of at least 1×1, because createBitmap rejects a zero size, which a
	 * view has before layout. run ignores the bitmap.
	 */
	public static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
