/*
 * Retargets each incoming push intent at GcmIntentService in the app's own package and starts it
 * through WakefulBroadcastReceiver. It then reports RESULT_OK as the broadcast's result code.
 */
package com.elvetor.android.truenotisdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Hands the push to GcmIntentService, keeping the device awake meanwhile
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
