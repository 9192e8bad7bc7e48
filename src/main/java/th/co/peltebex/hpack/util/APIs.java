/*
 * Holds endpoint URLs and JSON key names as constants, and the feed and language URLs all embed
 * one shared transaction_id.
 */
package th.co.peltebex.hpack.util;

public interface APIs
{
	public static final String LANDING = "http://app.example/landing";

	public static final String JSON_LANG_CODE = "lang_code";
	public static final String JSON_LANG_ICON = "icon";
	public static final String JSON_LANG_TITLE = "lang_title";

	/**
	 * Read from the clock once, when the interface is initialized, so every URL built from it
	 * carries the same value for the whole process run.
	 */
	public static final long timestamp = System.currentTimeMillis();
	/**
	 * Ends at msisdn=, so any value concatenated onto this string becomes that parameter.
	 */
	public static final String FEED = "https://app.example/service_pro/hlife_app/v1/menu?clear_cache=1&method=initial&app_id=1&transaction_id=" + timestamp + "&msisdn=";

	public static final String GET_LANG = "https://app.example/service_pro/hlife_app/v1/language?method=get_lang&app_id=1&transaction_id=" + timestamp;
	public static final String LIST_LANG = "https://app.example/service_pro/hlife_app/v1/language?method=get_list&app_id=1&transaction_id=" + timestamp;
	public static final String SET_LANG = "https://app.example/service_pro/hlife_app/v1/language?method=set_lang&app_id=1&transaction_id=" + timestamp;
}
