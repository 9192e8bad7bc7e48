/*
 * Lets an Activity subscribe or unsubscribe the device with a push backend and read or write the
 * notification preferences. The constructor gathers the package, version, device id, stored
 * msisdn, status and any still-valid registration id. Each listener setter stores its callback and
 * immediately starts the network flow. On Wi-Fi a stored msisdn is required, while on mobile data
 * askOperatorInBackground fetches it first; either path registers for a GCM token when none is
 * cached and then posts the subscription. Results reach the callbacks on the main thread, and a
 * success is persisted to the package-named preferences that GcmIntentService also reads.
 */
package com.elvetor.android.truenotisdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.elvetor.android.truenotisdk.libraries.ConnectionDetector;
import com.elvetor.android.truenotisdk.libraries.Constants;
import com.elvetor.android.truenotisdk.libraries.JSONfunctions;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class TrueNotiSdk {

	/**
	 * The background steps overwrite regid and msisdn before the subscription post reads them.
	 * mStatus is always "1" or "0".
	 */
	private String regid, mAppVersionName, mAppId, mAppPackage, mAndroidId,
			mStatus, msisdn, mRefId;
	private OnSubscribeCallback mListenerSubscribe;
	private OnUnsubscribeCallback mListenerUnsubscribe;
	private int mAppVersionCode;
	private Activity mActivity;

	private SharedPreferences prefs;

	public interface OnSubscribeCallback {
		public void onCallbackSuccess();

		public void onCallbackFailure(String reason);
	}

	public interface OnUnsubscribeCallback {
		public void onCallbackSuccess();

		public void onCallbackFailure(String reason);
	}

	/**
	 * The defaults 1 and "1.0" remain when the package lookup fails. mStatus starts from the
	 * stored notification flag, which defaults to "1".
	 */
	public TrueNotiSdk(Activity activity, String appId) {
		super();

		mAppVersionCode = 1;
		mListenerSubscribe = null;
		mListenerUnsubscribe = null;
		mAppVersionName = "1.0";
		mRefId = "";

		mActivity = activity;
		mAppId = appId;
		mAppPackage = mActivity.getPackageName();

		mAndroidId = Settings.Secure.getString(mActivity.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		try {
			PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(
					mAppPackage, 0);
			mAppVersionName = pInfo.versionName;
			mAppVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		prefs = mActivity.getSharedPreferences(this.mAppPackage, Context.MODE_PRIVATE);
		msisdn = prefs.getString(Constants.PROPERTY_MSISDN, "");

		if (prefs.getBoolean(Constants.PROPERTY_NOTIFICATION, true)) {
			mStatus = "1";
		} else {
			mStatus = "0";
		}

		// regid is empty when nothing is cached or the cache was written under another
		// versionCode, and doSubscription then registers afresh.
		regid = getRegistrationId();

	}

	/**
	 * Setting the listener also starts the subscription. Every outcome calls the listener, so it
	 * must not be null.
	 */
	public void setOnSubscribeListener(OnSubscribeCallback mOnSubscribeListener) {
		mListenerSubscribe = mOnSubscribeListener;
		doSubscription();
	}

	/**
	 * Same flow as subscribe, but it overrides the status that is posted. false sends "0", and on
	 * success the notification flag is stored as off.
	 */
	public void setOnUpdateListener(boolean turnOn,
			OnSubscribeCallback mOnSubscribeListener) {
		mListenerSubscribe = mOnSubscribeListener;
		if (turnOn) {
			mStatus = "1";
		} else {
			mStatus = "0";
		}
		doSubscription();
	}

	/**
	 * Any kind of connection is enough; with none, the failure callback fires synchronously and
	 * the server is not contacted.
	 */
	public void setOnUnsubscribeListener(
			OnUnsubscribeCallback mOnUnsubscribeListener) {
		mListenerUnsubscribe = mOnUnsubscribeListener;

		if (ConnectionDetector.isConnected(mActivity)) {
			new unsubscribeAncInBackground()
					.execute("https://push-api.example/api/unsubscription/android");

		} else {
			mListenerUnsubscribe.onCallbackFailure(mActivity
					.getString(R.string.notisdk_message_failure_connect));
		}
	}

	/**
	 * Wi-Fi is checked first and needs an msisdn already stored, because the header lookup is used
	 * only on mobile data. With neither kind of connection the failure fires synchronously.
	 */
	private void doSubscription() {
		if (ConnectionDetector.isConnectedWifi(mActivity)) {
			if (this.msisdn.isEmpty()) {
				mListenerSubscribe
						.onCallbackFailure(mActivity
								.getString(R.string.notisdk_message_failure_truemove));
			} else {
				if (regid.isEmpty()) {
					registerInBackground();
				} else {
					sendRegistrationIdToBackend();
				}
			}
		} else if (ConnectionDetector.isConnectedMobile(mActivity)) {
			new askOperatorInBackground()
					.execute("http://header-api.example/api/services/get_header");
		} else {
			mListenerSubscribe
					.onCallbackFailure(mActivity
							.getString(R.string.notisdk_message_failure_connect));
		}
	}

	/**
	 * Gets the current registration ID for application on GCM service, if
	 * there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId() {

		// A stored id counts only when it was saved under the current versionCode. A versionCode
		// is a positive integer, so the MIN_VALUE default for a missing version never matches.
		String mRegistrationId = prefs.getString(Constants.PROPERTY_REG_ID, "");
		if (mRegistrationId.isEmpty()) {
			mRegistrationId = "";
		} else {
			int registeredVersion = prefs.getInt(Constants.PROPERTY_APP_VERSION,
					Integer.MIN_VALUE);
			if (registeredVersion != mAppVersionCode) {
				mRegistrationId = "";
			}
		}
		return mRegistrationId;
	}

	/**
	 * Sends the registration ID to the server over HTTP POST.
	 */
	private void sendRegistrationIdToBackend() {
		new subscribeAncInBackground()
				.execute("https://push-api.example/api/subscription/android");
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// gcm.register blocks, so it runs off the UI thread. The token and versionCode are
		// persisted before the subscription task starts, so a later instance reuses them. Any
		// exception is passed to the listener on the UI thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(mActivity);
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(mActivity);
					}
					regid = gcm.register("YOUR_GCM_SENDER_ID");

					// Persist the regID - no need to register again.
					prefs.edit().putString(Constants.PROPERTY_REG_ID, regid).apply();
					prefs.edit().putInt(Constants.PROPERTY_APP_VERSION, mAppVersionCode)
							.apply();

					sendRegistrationIdToBackend();
				} catch (final Exception ex) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mListenerSubscribe.onCallbackFailure(ex.getMessage());
						}
					});
				}
				return null;
			}

		}.execute();
	}

	/**
	 * The registration id and app version are kept. isSubscribed becomes false once msisdn is
	 * gone, while a later subscribe can still reuse the cached token.
	 */
	private void clearPreferences() {
		prefs.edit().remove(Constants.PROPERTY_APP_ID).apply();
		prefs.edit().remove(Constants.PROPERTY_LED).apply();
		prefs.edit().remove(Constants.PROPERTY_MSISDN).apply();
		prefs.edit().remove(Constants.PROPERTY_NOTIFICATION).apply();
		prefs.edit().remove(Constants.PROPERTY_SOUND).apply();
		prefs.edit().remove(Constants.PROPERTY_VIBRATE).apply();
	}

	private void setTurnOnNotification(boolean on) {
		prefs.edit().putBoolean(Constants.PROPERTY_NOTIFICATION, on).apply();
	}

	/**
	 * Gets turn on notification flag
	 * 
	 * @return flag
	 */
	public boolean getTurnOnNotification() {
		// All flag getters default to true, matching the defaults GcmIntentService applies.
		return prefs.getBoolean(Constants.PROPERTY_NOTIFICATION, true);
	}

	/**
	 * Sets turn on led flag
	 * 
	 * @param on
	 *            flag
	 */
	public void setTurnOnLed(boolean on) {
		prefs.edit().putBoolean(Constants.PROPERTY_LED, on).apply();
	}

	/**
	 * Get turn on led flag
	 * 
	 * @return flag
	 */
	public boolean getTurnOnLed() {
		return prefs.getBoolean(Constants.PROPERTY_LED, true);
	}

	/**
	 * Sets turn on sound flag
	 * 
	 * @param on
	 *            flag
	 */
	public void setTurnOnSound(boolean on) {
		prefs.edit().putBoolean(Constants.PROPERTY_SOUND, on).apply();
	}

	/**
	 * Gets turn on sound flag
	 * 
	 * @return flag
	 */
	public boolean getTurnOnSound() {
		return prefs.getBoolean(Constants.PROPERTY_SOUND, true);
	}

	/**
	 * Sets turn on vibrate flag
	 * 
	 * @param on
	 *            flag
	 */
	public void setTurnOnVibrate(boolean on) {
		prefs.edit().putBoolean(Constants.PROPERTY_VIBRATE, on).apply();
	}

	/**
	 * Gets turn on vibrate flag
	 * 
	 * @return flag
	 */
	public boolean getTurnOnVibrate() {
		return prefs.getBoolean(Constants.PROPERTY_VIBRATE, true);
	}

	/**
	 * Checks if the subscribe is done.
	 * 
	 * @return boolean value true if the subscribe is done otherwise false.
	 */
	public boolean isSubscribed() {
		// The two values are written at different times: the reg id right after GCM registration,
		// and msisdn only after the backend confirms.
		String msisdn = prefs.getString(Constants.PROPERTY_MSISDN, "");
		String regid = prefs.getString(Constants.PROPERTY_REG_ID, "");

		return !msisdn.isEmpty() && !regid.isEmpty();
	}

	/**
	 * Gets msisdn.
	 * 
	 * @return Returns msisdn.
	 */
	public String getMsisdn() {
		// Drops the first two characters and prefixes "0": a stored "12345678901" becomes
		// "0345678901".
		String msisdn = prefs.getString(Constants.PROPERTY_MSISDN, "");
		if (!msisdn.isEmpty()) {
			msisdn = "0" + msisdn.substring(2);
		}

		return msisdn;
	}

	/**
	 * Sets reference id.
	 * 
	 * @param refId
	 *            reference id
	 */
	public void setRefId(String refId) {
		// Used only by the next subscription post, and appended as ref_id only when non-empty.
		this.mRefId = refId;
	}

	private class subscribeAncInBackground extends
			AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {

			// The fields are read when the task runs, so values just set by
			// askOperatorInBackground or registerInBackground are the ones sent. The encoded query
			// goes to JSONfunctions.postJSONfromURL together with the URL.
			Uri.Builder mBuilderParams = new Uri.Builder()
					.appendQueryParameter("app_id", mAppId)
					.appendQueryParameter("app_pkg", mAppPackage)
					.appendQueryParameter("device_identifier", mAndroidId)
					.appendQueryParameter("device_token", regid)
					.appendQueryParameter("msisdn", msisdn)
					.appendQueryParameter("status", mStatus)
					.appendQueryParameter("app_version", mAppVersionName)
					.appendQueryParameter("device_version",
							Build.VERSION.RELEASE);
			if (!TextUtils.isEmpty(mRefId)) {
				mBuilderParams.appendQueryParameter("ref_id", mRefId);
			}

			String query = mBuilderParams.build().getEncodedQuery();

			return JSONfunctions.postJSONfromURL(params[0], query);
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			// Success is status.code 0, and any other code feeds error.msg into the formatted
			// failure text. A missing key raises JSONException, whose message goes to the
			// callback, and a null result gives the server failure message.
			if (result != null) {
				try {
					JSONObject mJson = result.getJSONObject("status");
					int mCode = mJson.getInt("code");

					// App id and msisdn are persisted only here, after success, and that is what
					// makes isSubscribed return true.
					if (mCode == 0) {
						prefs.edit().putString(Constants.PROPERTY_APP_ID, mAppId)
								.apply();
						prefs.edit().putString(Constants.PROPERTY_MSISDN, msisdn)
								.apply();

						if ("1".equals(mStatus)) {
							setTurnOnNotification(true);
						} else {
							setTurnOnNotification(false);
						}

						mListenerSubscribe.onCallbackSuccess();
					} else {
						mJson = result.getJSONObject("error");
						String mMessage = mJson.getString("msg");
						mListenerSubscribe.onCallbackFailure(mActivity
								.getString(R.string.notisdk_message_failure,
										mMessage));
					}

				} catch (JSONException e) {
					mListenerSubscribe.onCallbackFailure(e.getMessage());
				}
			} else {
				mListenerSubscribe
						.onCallbackFailure(mActivity
								.getString(R.string.notisdk_message_failure_server));
			}

			super.onPostExecute(result);
		}

	}

	private class unsubscribeAncInBackground extends
			AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			// Only app id, device id and msisdn are sent to identify the subscription to remove.
			Uri.Builder mBuilderParams = new Uri.Builder()
					.appendQueryParameter("app_id", mAppId)
					.appendQueryParameter("device_identifier", mAndroidId)
					.appendQueryParameter("msisdn", msisdn);

			String query = mBuilderParams.build().getEncodedQuery();

			return JSONfunctions.postJSONfromURL(params[0], query);

		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if (result != null) {
				try {
					JSONObject mJson = result.getJSONObject("status");
					int mCode = mJson.getInt("code");

					// Preferences are cleared only on a confirmed code 0; failures leave the
					// stored state untouched.
					if (mCode == 0) {
						clearPreferences();
						mListenerUnsubscribe.onCallbackSuccess();
					} else {
						mJson = result.getJSONObject("error");
						String mMessage = mJson.getString("msg");
						mListenerUnsubscribe
								.onCallbackFailure(mActivity.getString(
										R.string.notisdk_message_failure,
										mMessage));
					}

				} catch (JSONException e) {
					mListenerUnsubscribe.onCallbackFailure(e.getMessage());
				}
			} else {
				mListenerUnsubscribe
						.onCallbackFailure(mActivity
								.getString(R.string.notisdk_message_failure_server));
			}

			super.onPostExecute(result);
		}

	}

	private class askOperatorInBackground extends
			AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			// A plain GET to the header service with no parameters.
			return JSONfunctions.getJSONfromURL(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if (result != null) {
				try {
					JSONObject mJson = result.getJSONObject("header");
					String mCode = mJson.getString("code");

					// This service reports success as the string "200" in header.code, unlike the
					// integer status.code 0 of the subscription endpoints. The msisdn fetched here
					// stays in memory until the subscription post succeeds and persists it.
					if (mCode.equals("200")) {
						mJson = result.getJSONObject("data");
						msisdn = mJson.getString("msisdn");

						if (regid.isEmpty()) {
							registerInBackground();
						} else {
							sendRegistrationIdToBackend();
						}

					} else {
						mListenerSubscribe.onCallbackFailure(mActivity
								.getString(R.string.notisdk_message_failure_truemove));
					}

				} catch (JSONException e) {
					mListenerSubscribe.onCallbackFailure(e.getMessage());
				}
			} else {
				mListenerSubscribe
						.onCallbackFailure(mActivity
								.getString(R.string.notisdk_message_failure_server));
			}

			super.onPostExecute(result);
		}

	}
}
