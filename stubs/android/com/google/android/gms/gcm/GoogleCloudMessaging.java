/*
 * STAND-IN for Google's GCM client (com.google.android.gms:play-services-gcm), which no
 * registry reachable here serves. Only what the push SDK calls: register gives a
 * registration id derived from the sender id and the app, or fails as the client does
 * when the phone has no connection; getMessageType reads the push's message_type extra.
 * It talks to no Google server.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// This stub makes a new object on each call, while the real client returns one shared
		// instance.
		return new GoogleCloudMessaging(context);
	}

	/**
	 * With no sender ids, this stub still returns an id, while the real client throws
	 * IllegalArgumentException.
	 */
	public String register(String... senderIds) throws IOException {
		NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected())
			throw new IOException("SERVICE_NOT_AVAILABLE");
		String app = mContext.getPackageName() + "/" + Settings.Secure.getString(
				mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		String key = String.join(",", senderIds) + "@" + app;
		return "gcm-" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
