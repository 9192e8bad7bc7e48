/*
 * Robolectric tests for ConditionDialog, which is started with intent extras carrying a sender, a
 * message, a noti_ref and up to three JSON button specs. Each test opens the dialog, reads the
 * views of the latest shown Dialog and clicks a button. It then checks that the activity finishes
 * and which activity intent, if any, was started. The first test also waits for the read receipt
 * recorded by StandInServer. setUp boots Phone with a mobile connection before every test.
 */
package com.elvetor.android.truenotisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvetor.android.truenotisdk.activities.ConditionDialog;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import th.co.peltebex.hpack.Phone;

/** The dialog that a tapped notification opens. */
@RunWith(RobolectricTestRunner.class)
public class ConditionDialogTest {

	@Before
	public void setUp() throws Exception {
		Phone.boot(ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * Builds the JSON by plain concatenation with no escaping, so titles and values passed here
	 * must not contain quotes or backslashes.
	 */
	private static String button(String title, String action, String value) {
		return "{\"title\":\"" + title + "\",\"action\":\"" + action + "\",\"value\":\"" + value + "\"}";
	}

	private Activity open(String negative, String neutral, String positive) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConditionDialog.class)
				.putExtra("sender", "TrueYou").putExtra("message", "Get 1 GB free").putExtra("noti_ref", "r-17")
				.putExtra("negative", negative).putExtra("neutral", neutral).putExtra("positive", positive);
		// setup() drives the activity through create, start and resume, so the dialog is already
		// showing when this returns.
		return Robolectric.buildActivity(ConditionDialog.class, intent).setup().get();
	}

	private static Button find(int id) {
		// Always searches the most recently shown dialog, so call it only after opening the dialog
		// whose buttons are wanted.
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	private static Intent click(Activity dialog, int id) {
		find(id).performClick();
		assertTrue(dialog.isFinishing());
		// Returns null when the click started no activity, which is how a plain close is asserted.
		return shadowOf(dialog).getNextStartedActivity();
	}

	@Test
	public void theDialogShowsThePushAndItsButtonsActAndTheReadIsSent() throws Exception {
		Activity dialog = open(button("Call", "call", "*123#"), button("SMS", "sms", "4545,REG ON"),
				button("Open", "url", "http://portal.lifestyle-app.example/promo?id=3"));
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("TrueYou", ((TextView) shown.findViewById(R.id.head)).getText().toString());
		assertEquals("Get 1 GB free", ((TextView) shown.findViewById(R.id.body)).getText().toString());
		assertEquals("a value with # that is not a url closes", "Close", find(R.id.btn_negative).getText().toString());
		assertEquals("SMS", find(R.id.btn_nuetral).getText().toString());
		assertEquals("Open", find(R.id.btn_positive).getText().toString());

		// The url action is expected to append redirected=push with & because the given URL
		// already has a query.
		Intent url = click(dialog, R.id.btn_positive);
		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertEquals("http://portal.lifestyle-app.example/promo?id=3&redirected=push", url.getDataString());

		// The receipt is polled for rather than checked at once, and it must carry the dialog's
		// noti_ref and the device's ANDROID_ID.
		assertTrue(Phone.waitFor(dialog, () -> !StandInServer.receipts.isEmpty()));
		Map<String, String> read = StandInServer.receipts.get(0);
		assertEquals("r-17", read.get("noti_ref"));
		assertEquals(Phone.ANDROID_ID, read.get("device_identifier"));

		// The sms value is split at its comma: 4545 becomes the smsto: number and REG ON becomes
		// the sms_body extra.
		Intent sms = click(open(null, button("SMS", "sms", "4545,REG ON"), null), R.id.btn_nuetral);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:4545", sms.getDataString());
		assertEquals("REG ON", sms.getStringExtra("sms_body"));

		// A call value without # becomes a tel: URI under ACTION_DIAL rather than closing.
		Intent call = click(open(null, null, button("Call us", "call", "1175")), R.id.btn_positive);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:1175", call.getDataString());

		assertNull(click(open(button("Call", "call", "*123#"), null, null), R.id.btn_negative));
	}

	@Test
	public void withoutButtonsOneCloseButtonShows() {
		// With no button extras, the negative slot is shown as Close and the other two are GONE.
		Activity dialog = open(null, null, null);
		assertEquals(View.VISIBLE, find(R.id.btn_negative).getVisibility());
		assertEquals("Close", find(R.id.btn_negative).getText().toString());
		assertEquals(View.GONE, find(R.id.btn_nuetral).getVisibility());
		assertEquals(View.GONE, find(R.id.btn_positive).getVisibility());
		assertNull(click(dialog, R.id.btn_negative));
	}
}
