/*
 * Reports whether the device's active network is connected, and can also require it to be Wi-Fi or
 * mobile data; each call queries ConnectivityManager afresh and keeps no state.
 */
package th.co.peltebex.hpack.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector
{
	public static boolean isConnected(Context context)
	{
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	
		// Null when no network is active, which every check here treats as not connected.
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		
		return ((info != null) && (info.isConnected())) ? true : false;
	}
	
	
	//Check Wifi
	public static boolean isConnectedWifi(Context context)
	{
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivity.getActiveNetworkInfo();
		
		// A connected network of another type gives false here and in isConnectedMobile, though
		// isConnected returns true for it.
		return ((info != null) && (info.isConnected()) && (info.getType() == ConnectivityManager.TYPE_WIFI)) ? true : false;
	}
	
	//Check Mobile Data
	public static boolean isConnectedMobile(Context context)
	{
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivity.getActiveNetworkInfo();
		
		return ((info != null) && (info.isConnected()) && (info.getType() == ConnectivityManager.TYPE_MOBILE)) ? true : false;
	}
}
