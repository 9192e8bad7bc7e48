/*
 * Base URL and service path constants for the app's portal.
 */
package th.co.peltebex.hpack;

public interface Constant {
	
	public static final String DOMAIN = "http://portal.lifestyle-app.example";

	public static final String SERVICE = "/service_pro/hlife_app/v1";
}
