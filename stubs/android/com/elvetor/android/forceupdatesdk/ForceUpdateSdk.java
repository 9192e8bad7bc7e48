/*
 * STAND-IN for the update-check SDK, which is not in the project and no registry serves.
 * It asks the stand-in update API of stubs/server for the newest version of the app's
 * package and compares it with the installed versionCode: up to date, it opens the given
 * class; newer, it asks to update (the store) or, unless forced, later; no connection or
 * no answer, onCallbackFailure.
 */
package com.elvetor.android.forceupdatesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;

public class ForceUpdateSdk {

	static final String API_VERSION = "http://update-api.example/api/version?package=";
	private static final int ERROR_CONNECT = 1;
	private static final int ERROR_RESPONSE = 2;

	public interface OnUpdateCallback {
		void onCallbackFailure(String strMessage, int iErrorCode);

		void onCallbackLater();

		void onCallbackUpdateAlready();
	}

	private final Activity mActivity;
	private final Class<?> mNextClass;
	private OnUpdateCallback mCallback;

	public ForceUpdateSdk(Activity activity, Class<?> nextClass) {
		mActivity = activity;
		mNextClass = nextClass;
	}

	public void setOnForceUpdateListener(OnUpdateCallback callback) {
		mCallback = callback;
		NetworkInfo info = ((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			mCallback.onCallbackFailure("No connection", ERROR_CONNECT);
			return;
		}
		new AQuery(mActivity).ajax(API_VERSION + Uri.encode(mActivity.getPackageName()), JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject answer, AjaxStatus status) {
						onAnswer(answer);
					}
				});
	}

	private void onAnswer(JSONObject answer) {
		if (answer == null || !answer.has("version_code")) {
			mCallback.onCallbackFailure("No answer from the update server", ERROR_RESPONSE);
			return;
		}
		int installed;
		try {
			installed = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			mCallback.onCallbackFailure(e.toString(), ERROR_RESPONSE);
			return;
		}
		if (answer.optInt("version_code") <= installed) {
			openNext();
			mCallback.onCallbackUpdateAlready();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setMessage("A new version of this app is available.")
				.setCancelable(false)
				.setPositiveButton("Update", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + mActivity.getPackageName())));
					}
				});
		if (!answer.optBoolean("force")) {
			builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openNext();
					mCallback.onCallbackLater();
				}
			});
		}
		builder.show();
	}

	private void openNext() {
		mActivity.startActivity(new Intent(mActivity, mNextClass));
		mActivity.finish();
	}
}
