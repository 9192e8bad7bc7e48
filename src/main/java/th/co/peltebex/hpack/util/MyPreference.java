/*
 * Static accessors over the app's default SharedPreferences for three values. The first-run flag
 * reads true until it is set, the language code reads null until set, and the splash-cache
 * timestamp reads 0 until set. Writes use apply, so they are queued for disk asynchronously while
 * later reads in the same process already see the new value.
 */
package th.co.peltebex.hpack.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyPreference
{
	private static final String KEY_IS_FIRST_TIME = "is_first_time";
	private static final String KEY_LANG = "lang";
	private static final String KEY_SPLASH_CACHE = "splash_cache";
	
	private static SharedPreferences prefs(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static boolean getIsFirstTime(Context context)
	{
		return prefs(context).getBoolean(KEY_IS_FIRST_TIME, true);
	}
	
	public static void setIsFirstTime(Context context, boolean isFirstTime)
	{
		prefs(context).edit().putBoolean(KEY_IS_FIRST_TIME, isFirstTime).apply();
	}
	
	public static String getLang(Context context)
	{
		return prefs(context).getString(KEY_LANG, null);
	}
	
	public static void setLang(Context context, String lang)
	{
		prefs(context).edit().putString(KEY_LANG, lang).apply();
	}
	
	public static long getSplashCache(Context context)
	{
		return prefs(context).getLong(KEY_SPLASH_CACHE, 0);
	}
	
	public static void setSplashCache(Context context, long timestamp)
	{
		prefs(context).edit().putLong(KEY_SPLASH_CACHE, timestamp).apply();
	}
}
