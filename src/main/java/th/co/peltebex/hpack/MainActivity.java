/*
 * Hosts the app's web content and navigation drawer and keeps them in sync with the server. A feed
 * request sets the drawer menus, the profile MSISDN and the query string; then a chained request
 * fetches the user's language and flag icon. Network changes, the refresh item and a language
 * change all run doAjax again. The static link, MSISDN, ANDROID_ID, AQuery and menu item are
 * shared with callbacks and static helpers.
 */
package th.co.peltebex.hpack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.elvetor.android.truenotisdk.TrueNotiSdk;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.peltebex.hpack.util.APIs;
import th.co.peltebex.hpack.util.MappingData;
import th.co.peltebex.hpack.util.MyPreference;

public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
	
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private TextView mWarn;
	private NetworkReceiver receiver;
	private FragmentManager fragmentManager;
	private Fragment fragment;

	/**
	 * Static copies of the last selected drawer link and parameter; reload rebuilds the page from
	 * them.
	 */
	public static String mLink, mParam;
	private ProgressDialog dialog;
	/**
	 * Passed to setMenus to tell a connectivity-triggered load (true) from a manual reload
	 * (false).
	 */
	private boolean isBrowserLoad = true;
	public static String device = "android";
	/**
	 * Empty until the feed's profile supplies a number, so the first feed request uses APIs.FEED
	 * with nothing appended.
	 */
	public static String MSISDN = "";
	public static String ANDROID_ID;
	
	public static AQuery aq;
	private AlertDialog.Builder mAlert;
	private String lang;
	public static MenuItem mMenuItem;
	public static Drawable flagIcon;
	/**
	 * Time of the last back press that showed the exit toast; 0 at first.
	 */
	private long back_pressed;
	
	/**
	 * Last connection type that triggered a feed load; used to skip reloads when only the same
	 * type reconnects.
	 */
	private boolean isWifi = false;
	private boolean isMobile = false;
	private int lastPosition;
	/**
	 * Appended to the link on reload; filled from the feed response.
	 */
	private String QueryString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mWarn = findViewById(R.id.warn);
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setCustomView(R.layout.actionbar);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
			actionBar.setHomeButtonEnabled(true);
		}
		aq = new AQuery(this);
		
		// Stored in a static field because doAjax, the language requests and the feed headers all
		// send it as unique_key.
		ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		TrueNotiSdk mTrueNotiSdk = new TrueNotiSdk(this, "2");
		mTrueNotiSdk.setOnSubscribeListener(new TrueNotiSdk.OnSubscribeCallback() {
			@Override public void onCallbackSuccess() {}
			
			@Override
			public void onCallbackFailure(String error_description) {
				Log.w("TrueNotiSdk", error_description);
			}
		});
		
		mAlert = new AlertDialog.Builder(this);

		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.syncing));
		dialog.setCancelable(true);

		fragmentManager = getFragmentManager();
		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
		// Must run before any drawer selection, because onNavigationDrawerItemSelected and the
		// feed callback use this fragment.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, findViewById(R.id.drawer_layout));

		// This is a sticky broadcast, so onReceive runs soon after registration with the current
		// state, which triggers the first feed load; onDestroy unregisters it.
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		receiver = new NetworkReceiver();
        this.registerReceiver(receiver, filter);
	}

	@Override
	public void onNavigationDrawerItemSelected(String mLink, String mParam, int lastPosition) {
		// On first launch the chosen link is swapped for the landing page once, and the flag is
		// cleared so it never happens again.
		if(MyPreference.getIsFirstTime(MainActivity.this)) {
			mLink = Constant.DOMAIN + "/landing";
			MyPreference.setIsFirstTime(this, false);
		}
		MainActivity.mLink = mLink;
		MainActivity.mParam = mParam;
		this.lastPosition = lastPosition;
		
		fragment = PlaceholderFragment.newInstance(mLink, mParam, lastPosition);
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Kept static so async callbacks and showFlagIcon can update it. The title is null until
		// the language request sets lang.
		mMenuItem = menu.findItem(R.id.action_lang);
		if(flagIcon != null)
			mMenuItem.setIcon(flagIcon);
		mMenuItem.setTitle(lang);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if(mNavigationDrawerFragment.isDrawerOpen())
					mNavigationDrawerFragment.closeDrawer();
				else mNavigationDrawerFragment.openDrawer();
				break;
				
			case R.id.action_lang:
				// Fetches the language list and shows it as a picker; langTitles and langCodes
				// share indexes, so the tapped position maps to its code.
				aq.ajax(APIs.LIST_LANG, JSONObject.class, new AjaxCallback<JSONObject>() {
					
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						if(object != null) {
							try {
								JSONObject json = object.getJSONObject("response");
								if("200".equals(json.getString("code"))) {
									JSONArray ja = json.getJSONArray("data");
									
									int totalItem = ja.length();
									final String[] langTitles = new String[totalItem];
									final String[] langCodes = new String[totalItem];
									
									for (int i=0; i < totalItem; i++) {
										JSONObject jo = ja.getJSONObject(i);
										langTitles[i] = jo.getString(APIs.JSON_LANG_TITLE);
										langCodes[i] = jo.getString(APIs.JSON_LANG_CODE);
									}
									
									mAlert.setMessage(null).setItems(langTitles, new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int position) {
											// For example MSISDN "66812345678" and code "en" give
											// "&msisdn=66812345678&unique_key=<id>&lang_code=en"
											// appended to SET_LANG.
											String params = "&msisdn=" + MSISDN + "&unique_key=" + ANDROID_ID + "&lang_code=" + langCodes[position];
											aq.ajax(APIs.SET_LANG + params, JSONObject.class, new AjaxCallback<JSONObject>() {
												
												@Override
												public void callback(String url, JSONObject object, AjaxStatus status) {
													if(object != null) {
														try {
															JSONObject json = object.getJSONObject("response");
															if("200".equals(json.getString("code"))) {
																JSONObject jo = json.getJSONObject("data");
																lang = jo.getString(APIs.JSON_LANG_CODE);
																mMenuItem.setTitle(lang);
																showFlagIcon(MainActivity.this, jo.getString(APIs.JSON_LANG_ICON));
																// Reloads so the page and menus come back in the new
																// language.
																reload();
															} else {
																// The shared mAlert builder is reused, so the
																// message and OK button are set again before each
																// show.
																mAlert.setMessage(json.getString("message"));
																mAlert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialogInterface, int i) {
																		dialogInterface.dismiss();
																	}
																});
																mAlert.show();																
															}
														} catch (JSONException e) { e.printStackTrace(); }
													}
													super.callback(url, object, status);
												}
											});
										}
									}).show();
								} else {
									mAlert.setMessage(json.getString("message"));
									mAlert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											dialogInterface.dismiss();
										}
									});
									mAlert.show();
								}
							} catch (JSONException e) { e.printStackTrace(); }
						} else showErrorMessage(MyPreference.getLang(MainActivity.this));
						super.callback(url, object, status);
					}
				});
				break;

			case R.id.action_refresh:
				reload();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void reload() {
		fragment = PlaceholderFragment.newInstance(mLink+"?"+QueryString, mParam, lastPosition);
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        isBrowserLoad = false;
        doAjax();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the drawer, then steps back in web history, and only then starts the
		// two-second double-press exit.
		if(mNavigationDrawerFragment.isDrawerOpen())
			mNavigationDrawerFragment.closeDrawer();
		else if(PlaceholderFragment.mWebView != null && PlaceholderFragment.mWebView.canGoBack())
			PlaceholderFragment.mWebView.goBack();
		else if(back_pressed + 2000 > System.currentTimeMillis()) {
			System.exit(0);
			super.onBackPressed();
		} else {
			Toast.makeText(this, getString(R.string.exit), Toast.LENGTH_SHORT).show();
			back_pressed = System.currentTimeMillis();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(receiver != null)
			unregisterReceiver(receiver);
	}
	
	/**
	 * weakHandler calls jsonCallback by name through reflection, so renaming that method silently
	 * breaks the feed. The progress dialog shows during the request.
	 */
	public void doAjax() {
		AjaxCallback<JSONObject> cb = new AjaxCallback<>();
		cb.url(APIs.FEED+MSISDN).type(JSONObject.class).weakHandler(this, "jsonCallback");
		cb.header("device", device);
		cb.header("version", "1.5.1");
		cb.header("unique_key", ANDROID_ID);
		aq.progress(dialog).ajax(cb);
	}
	
	/**
	 * Sets QueryString and drawer menus, derives MSISDN, then asks for the language with that
	 * MSISDN. A JSONException anywhere skips the rest of the chain.
	 */
	public void jsonCallback(String url, JSONObject object, AjaxStatus status) {
		if(object != null) {
			try {
				JSONObject json = object.getJSONObject("response");
				QueryString = json.getString("query_string");
				
				Map<String, String> jsonProfile = MappingData.profiles(object);
				mNavigationDrawerFragment.setMenus(isBrowserLoad, MappingData.menus(object), jsonProfile, 1);
				
				// "-" means no number. Otherwise the leading digit is replaced with 66, so
				// "0812345678" becomes "66812345678".
				if(!"-".equals(jsonProfile.get("msisdn")))
					MSISDN = "66" + jsonProfile.get("msisdn").substring(1);
				
				String params = "&msisdn=" + MSISDN + "&unique_key=" + ANDROID_ID;
				aq.ajax(APIs.GET_LANG + params, JSONObject.class, new AjaxCallback<JSONObject>() {
					
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						if(object != null) {
							try {
								JSONObject json = object.getJSONObject("response").getJSONObject("data");
								lang = json.getString(APIs.JSON_LANG_CODE);
								mMenuItem.setTitle(lang);
								
								showFlagIcon(MainActivity.this, json.getString(APIs.JSON_LANG_ICON));
								// Saved so error toasts can choose Thai or English even when later
								// requests fail.
								MyPreference.setLang(MainActivity.this, lang);
							} catch (JSONException e) { e.printStackTrace(); }
						}
						super.callback(url, object, status);
					}
				});
				
			} catch (JSONException e) { e.printStackTrace(); }
		} else showErrorMessage(MyPreference.getLang(MainActivity.this));
		
		// Runs on success and failure alike, so the progress dialog never stays open.
		dialog.dismiss();
	}
	
	/**
	 * Static so it can be called with any activity; the drawable is also cached in flagIcon so a
	 * recreated options menu gets the icon back.
	 */
	public static void showFlagIcon(final Activity mActivity, final String icon) {
		aq.ajax(icon, Bitmap.class, new AjaxCallback<Bitmap>() {
			
			@Override
			public void callback(String url, Bitmap bitmap, AjaxStatus status) {
				if(bitmap != null) {
					BitmapDrawable drawable = new BitmapDrawable(mActivity.getResources(), bitmap);
					mMenuItem.setIcon(drawable);
					flagIcon = drawable;
				}
				super.callback(url, bitmap, status);
			}
		});
	}
	
	/**
	 * Reloads only when the connection type changes: Wi-Fi to Wi-Fi does nothing, but Wi-Fi to
	 * mobile reloads. The warning view tracks whether any network is up.
	 */
	public class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connMgr = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	        if(networkInfo != null && networkInfo.isConnected()
	        	&& networkInfo.isAvailable()) {
	        	// reload only when the connection type has changed
	        	if( (isWifi && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					|| (isMobile && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) ) {
				} else {
					// Marks this as a connectivity-triggered load before doAjax so the feed
					// callback passes true to setMenus.
					isBrowserLoad = true;
					doAjax();
					isWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
					isMobile = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
				}

	        	mWarn.setVisibility(View.GONE);
	        } else {
				mWarn.setVisibility(View.VISIBLE);
	        }
		}
	}
	
	/**
	 * A short toast is shown again on each tick and at the end of a 4000 ms timer, keeping the
	 * message up for about four seconds.
	 */
	private void delayToast(String msg) {
		final Toast mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();

		new CountDownTimer(4000, 1000) {

			public void onTick(long millisUntilFinished) {
			    mToast.show();
			}
			public void onFinish() {
			    mToast.show();
			}
		}.start();
	}
	
	/**
	 * Thai text only when the saved language is exactly "th"; anything else, null included, gets
	 * English.
	 */
	public void showErrorMessage(String lang) {
		if("th".equals(lang))
			delayToast(getString(R.string.error_response_th));
		else delayToast(getString(R.string.error_response_en));
	}
}
