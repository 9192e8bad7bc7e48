/*
 * Turns an incoming push intent into a centred toast and a system notification. onHandleIntent
 * sorts the intent by message type and hands its extras to sendNotification. That method picks an
 * icon from the sender name, or else from the host package name, optionally downloads a large
 * picture and builds a title. On Jelly Bean and later it then shows a custom toast on the main
 * thread and posts a notification whose tap opens ConditionDialog. Sound, vibration and LED follow
 * flags in the package-named shared preferences that TrueNotiSdk also writes.
 */
package com.elvetor.android.truenotisdk;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvetor.android.truenotisdk.activities.ConditionDialog;
import com.elvetor.android.truenotisdk.libraries.Constants;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class GcmIntentService extends IntentService {

	/**
	 * Codes passed from onHandleIntent to sendNotification; only MSG_ERROR and MSG_DELETE change
	 * the title, and any other value uses the "alert" extra.
	 */
	private static final int MSG_ERROR = 1;
	private static final int MSG_DELETE = 2;
	private static final int MSG_SEND = 3;

	/**
	 * IntentService needs a no-argument constructor; the string names its worker thread.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Runs on the IntentService worker thread, so the blocking picture download in
	 * sendNotification does not stall the UI. A message type other than the three handled here
	 * produces no notification.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			switch (messageType) {
			case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
				sendNotification(MSG_ERROR, extras);
				break;
			case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
				sendNotification(MSG_DELETE, extras);
				break;
			case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
				sendNotification(MSG_SEND, extras);
				break;
			}
			// The wake lock is released only after sendNotification has returned, so the device
			// stays awake through the download and the notify call.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	/**
	 * Everything the toast and notification show is read from mBundle. Each field comes through
	 * getValueFromAvailableParam, so it may be null.
	 */
	private void sendNotification(int type, Bundle mBundle) {

		int small_icon = R.drawable.noti_sdk_peltebex;
		String mTitle;
		Bitmap mIcon, mBigPicture = null;

		String mImage = getValueFromAvailableParam(mBundle, "picture_url");

		String mSenderName = getValueFromAvailableParam(mBundle, "sender_name");

		// Matching is case-insensitive against fixed sender names. equalsIgnoreCase(null) is
		// false, so a missing sender falls through to the package-name switch, and an unknown
		// package gets the default icon.
		if ("TrueMove H".equalsIgnoreCase(mSenderName)) {
			small_icon = R.drawable.noti_sdk_truemoveh;
		} else if ("TrueYou".equalsIgnoreCase(mSenderName)) {
			small_icon = R.drawable.noti_sdk_trueyou;
		} else if ("True Online".equalsIgnoreCase(mSenderName)) {
			small_icon = R.drawable.noti_sdk_trueonline;
		} else if ("True Visions".equalsIgnoreCase(mSenderName)) {
			small_icon = R.drawable.noti_sdk_truevision;
		} else if ("True".equalsIgnoreCase(mSenderName)) {
			small_icon = R.drawable.noti_sdk_peltebex;
		} else {
			switch (this.getPackageName()) {
			case "th.co.peltebex.hpack":
				small_icon = R.drawable.noti_sdk_hpack;
				break;
			case "com.tdcm.htv":
				small_icon = R.drawable.noti_sdk_htv;
				break;
			case "com.tdcm.android.trueyou":
				small_icon = R.drawable.noti_sdk_trueyou;
				break;
			case "com.truelife.mobile.android.trueiservice":
				small_icon = R.drawable.noti_sdk_iservice;
				break;
			case "com.truelife.mobile.android.common.truelife.mymusic.fw":
				small_icon = R.drawable.noti_sdk_hmusic;
				break;
			case "tv.truevisions.anywhere_phone":
				small_icon = R.drawable.noti_sdk_truevision;
				break;
			case "com.trueit.mobile.android.fiber":
				small_icon = R.drawable.noti_sdk_trueonline;
				break;
			default:
				small_icon = R.drawable.noti_sdk_peltebex;
				break;
			}
		}

		// The chosen icon becomes the notification's large icon and the toast logo; the status-bar
		// small icon is always the fixed platform drawable set below.
		mIcon = BitmapFactory.decodeResource(this.getResources(), small_icon);

		// The picture is fetched synchronously on the worker thread. An IOException leaves
		// mBigPicture null, and so does undecodable data, so the notification keeps the plain
		// style.
		if (mImage != null && !"".equals(mImage)) {
			try {
				InputStream is = new URL(mImage).openConnection().getInputStream();
				mBigPicture = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Error and delete titles show the whole bundle's toString; a normal message uses "alert",
		// which may be null.
		switch (type) {
		case GcmIntentService.MSG_ERROR:
			mTitle = "Send error: " + mBundle.toString();
			break;
		case GcmIntentService.MSG_DELETE:
			mTitle = "Deleted messages on server: " + mBundle.toString();
			break;
		default:
			mTitle = mBundle.getString("alert");
			break;
		}

		// Everything below runs only on API 16 and later; on older releases the method returns
		// without showing anything.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;

			LayoutInflater inflater = LayoutInflater.from(this);
			final View layout = inflater.inflate(R.layout.noti_sdk_toast, null);
			ImageView image = layout.findViewById(R.id.logo);
			image.setImageResource(small_icon);
			TextView text = layout.findViewById(R.id.text);
			// Integer division truncates before the multiply: a 1080-pixel-wide display gives
			// 1080/100 = 10, and 10 × 75 = 750 pixels.
			text.setWidth(width / 100 * 75);
			text.setText(mTitle);
			// A toast must be created on a thread with a Looper, which this worker thread lacks,
			// so the inflated view is handed to the main looper.
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {

				@Override
				public void run() {
					Toast mToast = new Toast(getApplicationContext());
					mToast.setGravity(Gravity.CENTER, 0, 0);
					mToast.setDuration(Toast.LENGTH_LONG);
					mToast.setView(layout);
					mToast.show();
				}
			});

			// The tap target carries the dialog fields. Each is null when neither the plain key
			// nor the "noti_" key exists.
			Intent notiIntent = new Intent(this, ConditionDialog.class);
			notiIntent.putExtra("noti_ref",
					getValueFromAvailableParam(mBundle, "ref"));
			notiIntent.putExtra("message",
					getValueFromAvailableParam(mBundle, "full_title"));
			notiIntent.putExtra("neutral",
					getValueFromAvailableParam(mBundle, "new_button"));
			notiIntent.putExtra("positive",
					getValueFromAvailableParam(mBundle, "positive_button"));
			notiIntent.putExtra("negative",
					getValueFromAvailableParam(mBundle, "negative_button"));
			notiIntent.putExtra("sender", mSenderName);

			// FLAG_UPDATE_CURRENT with request code 0 makes each new message overwrite the extras
			// of the previous pending intent.
			notiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pIntent = PendingIntent.getActivity(this, 0,
					notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Builder builder = new Notification.Builder(
					this).setContentTitle(mTitle)
					.setContentText(getValueFromAvailableParam(mBundle, "full_title"))
					.setContentInfo(mSenderName).setAutoCancel(true)
					.setLargeIcon(mIcon)
					.setSmallIcon(android.R.drawable.ic_menu_info_details).setContentIntent(pIntent)
					.setWhen(System.currentTimeMillis()).setTicker(mTitle)
					.setPriority(Notification.PRIORITY_HIGH);

			if (mBigPicture != null) {
				builder.setStyle(new Notification.BigPictureStyle().bigPicture(mBigPicture)
						.setSummaryText(mSenderName));
			}

			// This uses the same preference file name as TrueNotiSdk, so its setTurnOn… setters
			// take effect here. Each flag defaults to on when it was never written.
			SharedPreferences prefs = getSharedPreferences(
					this.getPackageName(), Context.MODE_PRIVATE);
			boolean isLedOn = prefs.getBoolean(Constants.PROPERTY_LED, true);
			boolean isSoundOn = prefs.getBoolean(Constants.PROPERTY_SOUND, true);
			boolean isVibrateOn = prefs.getBoolean(Constants.PROPERTY_VIBRATE, true);

			if (isSoundOn) {
				builder.setSound(RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
			if (isVibrateOn) {
				// setDefaults replaces the whole defaults mask, so only vibration comes from the
				// system defaults; sound and lights are set explicitly.
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			}
			if (isLedOn) {
				builder.setLights(Color.RED, 1000, 300);
			}

			Notification mNotification = builder.build();

			NotificationManager mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 0 makes each new message replace the previous notification instead of
			// stacking.
			mNotificationManager.notify(0, mNotification);
		} 
	}

	// Falls back to the "noti_"-prefixed key when the plain key is absent.
	private String getValueFromAvailableParam(Bundle mBundle, String mKey) {
		// For key "ref", a bundle holding only "noti_ref" returns that value. When neither key
		// exists the result is null, and callers pass it on unchanged.
		String mValue = mBundle.getString(mKey);
		if (mValue == null) {
			mKey = "noti_" + mKey;
			mValue = mBundle.getString(mKey);
		}
		return mValue;
	}
}
