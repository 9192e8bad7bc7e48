/*
 * Static checks on the current active network from the system ConnectivityManager. Each call
 * queries afresh and caches nothing.
 */
package com.elvetor.android.truenotisdk.libraries;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

	/**
	 * False when there is no active network or it is not yet connected; any network type counts.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager)
			context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetwork = connManager.getActiveNetworkInfo();
		return mNetwork != null && mNetwork.isConnected();
	}
	
	/**
	 * True only when the active connected network is Wi-Fi.
	 */
	public static boolean isConnectedWifi(Context context) {
		ConnectivityManager connManager = (ConnectivityManager)
			context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetwork = connManager.getActiveNetworkInfo();
		return mNetwork != null && mNetwork.isConnected()
			&& mNetwork.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * True only when the active connected network is mobile data; other types such as Ethernet
	 * give false in both type checks.
	 */
	public static boolean isConnectedMobile(Context context) {
		ConnectivityManager connManager = (ConnectivityManager)
			context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetwork = connManager.getActiveNetworkInfo();
		return mNetwork != null && mNetwork.isConnected()
			&& mNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
