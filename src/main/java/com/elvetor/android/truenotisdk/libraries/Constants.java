/*
 * Endpoint URLs and key names shared across the notification SDK. Being interface fields, all are
 * implicitly public static final.
 */
package com.elvetor.android.truenotisdk.libraries;

public interface Constants {
	
	/**
	 * Base for the subscription, unsubscription and read endpoints below.
	 */
	public final static String API_DOMAIN = "http://api.notify-service.example/api"; 
	
	/**
	 * Full URL on a separate host, not built from API_DOMAIN.
	 */
	public final static String API_MSISDN = "http://www3.carrier-portal.example/api/services/get_header";
	
	public final static String API_ANC_SUB = API_DOMAIN+"/subscription/android";
	
	public final static String API_ANC_UNSUB = API_DOMAIN+"/unsubscription/android";
	
	/**
	 * Target of ConditionDialog.sendRead's form-style POST.
	 */
	public final static String API_ANC_READ = API_DOMAIN+"/notification/accept";

	/**
	 * Google Project Id
	 */
	public final static String SENDER_ID = "YOUR_SENDER_ID";  

	/**
	 * Notification alert settings keys; all share the NOTI_SDK_ prefix.
	 */
	public static final String PROPERTY_NOTIFICATION = "NOTI_SDK_NOTIFICATION";
	public static final String PROPERTY_SOUND = "NOTI_SDK_SOUND";
	public static final String PROPERTY_VIBRATE = "NOTI_SDK_VIBRATE";
	public static final String PROPERTY_LED = "NOTI_SDK_LED";

	/**
	 * Keys for registration and device identity values.
	 */
	public static final String PROPERTY_REG_ID = "NOTI_SDK_REG_ID";
	public static final String PROPERTY_APP_ID = "NOTI_SDK_APP_ID";
	public static final String PROPERTY_APP_VERSION = "NOTI_SDK_APP_VERSION";
	public static final String PROPERTY_MSISDN = "NOTI_SDK_MSISDN";
}
