/*
 * Robolectric tests of MainActivity, driven through Phone and StandInServer. They cover the first
 * start (drawer, landing page, language and subscription), the error paths when the server is down
 * or the network drops, drawer navigation, the language dialog, refresh and the back key. Much of
 * the state is read from statics such as MainActivity.mLink, MainActivity.mMenuItem and
 * PlaceholderFragment.mWebView, so each check reads them after the step that sets them.
 * Asynchronous results are polled with Phone.waitFor.
 */
package th.co.peltebex.hpack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import th.co.peltebex.hpack.util.MyPreference;

/** The main screen, its drawer, the language, refresh and back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = Phone.boot(ConnectivityManager.TYPE_MOBILE);
	}

	static ListView drawer(MainActivity main) {
		// The fragment's view is the ListView itself, because
		// NavigationDrawerFragment.onCreateView returns it.
		return (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
	}

	static String profileText(MainActivity main, int id) {
		ListView list = drawer(main);
		// Builds row 0 fresh through the adapter, which draws the profile card from the current
		// profile map.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}

	static boolean titled(String lang) {
		// Returns false until the options menu has set mMenuItem.
		return MainActivity.mMenuItem != null && lang.equals(String.valueOf(MainActivity.mMenuItem.getTitle()));
	}

	@Test
	public void startSubscribesLoadsTheFeedTheLandingPageAndTheLanguage() throws Exception {
		MainActivity main = Phone.startApp();
		ListView list = drawer(main);
		// Four rows: the profile row plus three menu titles from the feed.
		assertEquals(4, list.getCount());
		assertEquals("Home", list.getItemAtPosition(1));
		assertEquals("Guest", profileText(main, R.id.fullname));
		assertEquals("-", profileText(main, R.id.msisdn));
		assertEquals("", MainActivity.MSISDN);

		WebView wv = PlaceholderFragment.mWebView;
		assertEquals(Constant.DOMAIN + "/landing", shadowOf(wv).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(wv).getLastAdditionalHttpHeaders();
		assertEquals("android", headers.get("device"));
		assertEquals("1.5.1", headers.get("version"));
		assertEquals(Phone.ANDROID_ID, headers.get("unique_key"));

		// The language title and flag icon arrive asynchronously, so both are polled before the
		// stored language is checked.
		assertTrue(Phone.waitFor(main, () -> titled("th") && MainActivity.flagIcon != null));
		assertEquals("th", MyPreference.getLang(main));

		// the subscription as the app starts it: the operator's msisdn and the GCM registration reach the push API
		assertTrue(Phone.waitFor(main, () -> StandInServer.subscriptions.containsKey("2/" + Phone.ANDROID_ID)));
		Map<String, String> sub = StandInServer.subscriptions.get("2/" + Phone.ANDROID_ID);
		assertEquals("66812345678", sub.get("msisdn"));
		assertEquals("th.co.peltebex.hpack", sub.get("app_pkg"));
		// Only the gcm- prefix of the token is fixed by the test.
		assertTrue(sub.get("device_token").startsWith("gcm-"));

		// a new connection reloads and selects the first menu: the landing page was only for the first run
		Phone.network(ConnectivityManager.TYPE_WIFI);
		assertTrue(Phone.waitFor(main, () -> (Constant.DOMAIN + "/home").equals(MainActivity.mLink)));
		assertEquals(Constant.DOMAIN + "/home", shadowOf(PlaceholderFragment.mWebView).getLastLoadedUrl());
	}

	@Test
	public void withoutAnswersTheErrorToastAndTheWarnLineShow() throws Exception {
		StandInServer.stop();
		// Follows the splash by hand, then waits for the error toast that the failed feed request
		// produces.
		MainActivity main = (MainActivity) Phone.follow(Phone.launch());
		assertTrue(Phone.waitFor(main, () -> context.getString(R.string.error_response_en).equals(ShadowToast.getTextOfLatestToast())));

		// Clears recorded toasts so the next wait can only be satisfied by the language request's
		// toast.
		ShadowToast.reset();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_lang));
		assertTrue(Phone.waitFor(main, () -> ShadowToast.shownToastCount() > 0));
		assertEquals(context.getString(R.string.error_response_en), ShadowToast.getTextOfLatestToast());

		View warn = main.findViewById(R.id.warn);
		assertEquals(View.GONE, warn.getVisibility());
		Phone.network(null);
		// The warn line is expected to become visible once the main looper has run after the
		// connection drops.
		Phone.run(main, 100);
		assertEquals(View.VISIBLE, warn.getVisibility());
	}

	@Test
	public void theDrawerOpensAndLoadsTheChosenMenuWithItsParam() throws Exception {
		MainActivity main = Phone.startApp();
		NavigationDrawerFragment nav = (NavigationDrawerFragment) main.getFragmentManager().findFragmentById(R.id.navigation_drawer);
		// The home item opens the drawer; Phone.run gives it time to finish opening.
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Phone.run(main, 500);
		assertTrue(nav.isDrawerOpen());

		ListView list = drawer(main);
		// Row 2 is the second menu, which is index 1 of the link and param arrays, because the
		// profile occupies row 0.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Phone.run(main, 500);
		assertFalse(nav.isDrawerOpen());
		WebView wv = PlaceholderFragment.mWebView;
		assertEquals(Constant.DOMAIN + "/packages", shadowOf(wv).getLastLoadedUrl());
		// Finishing the page load is expected to call callweb with the row's param, here packages.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, Constant.DOMAIN + "/packages");
		assertEquals("javascript:callweb(\"packages\")", shadowOf(wv).getLastLoadedUrl());

		View profile = list.getAdapter().getView(0, null, list);
		// Row 0 goes through selectItem to profile_url with profile_param.
		list.performItemClick(profile, 0, 0);
		Phone.run(main, 100);
		assertEquals(Constant.DOMAIN + "/profile", MainActivity.mLink);
		assertEquals("profile", MainActivity.mParam);
		// The avatar opens avatar_url with the same param.
		profile.findViewById(R.id.avatar).performClick();
		Phone.run(main, 100);
		assertEquals(Constant.DOMAIN + "/profile/avatar", shadowOf(PlaceholderFragment.mWebView).getLastLoadedUrl());
	}

	static AlertDialog languageDialog(MainActivity main, AlertDialog before) throws InterruptedException {
		// Waits for a dialog newer than before that has a list, which skips the previous list and
		// any message-only dialog.
		assertTrue(Phone.waitFor(main, () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theLanguageDialogSetsTheChosenLanguageOrShowsTheServersMessage() throws Exception {
		MainActivity main = Phone.startApp();
		assertTrue(Phone.waitFor(main, () -> titled("th")));
		main.onOptionsItemSelected(MainActivity.mMenuItem);
		AlertDialog list = languageDialog(main, null);
		assertArrayEquals(new CharSequence[] { "ภาษาไทย", "English" }, shadowOf(list).getItems());
		// Choosing item 1 is expected to store en both locally and on StandInServer for this
		// ANDROID_ID.
		shadowOf(list).clickOnItem(1);
		assertTrue(Phone.waitFor(main, () -> titled("en") && "en".equals(MyPreference.getLang(main))));
		assertEquals("en", StandInServer.languages.get(Phone.ANDROID_ID));

		main.onOptionsItemSelected(MainActivity.mMenuItem);
		AlertDialog again = languageDialog(main, list);
		// Removing the first language from the server makes the choice of item 0 come back as an
		// error, whose message is shown in a dialog.
		StandInServer.data.getJSONArray("languages").remove(0);
		shadowOf(again).clickOnItem(0);
		assertTrue(Phone.waitFor(main, () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Unknown language: th".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		// The failed choice leaves the title at en.
		assertTrue(titled("en"));

		// the server's message is gone when the list is asked for again
		main.onOptionsItemSelected(MainActivity.mMenuItem);
		AlertDialog third = languageDialog(main, ShadowAlertDialog.getLatestAlertDialog());
		// The list asked for again reflects the server's shortened languages.
		assertArrayEquals(new CharSequence[] { "English" }, shadowOf(third).getItems());
		// The list view has a parent, so this dialog shows its list rather than the earlier
		// message.
		assertNotNull(third.getListView().getParent());
	}

	@Test
	public void refreshReloadsWithTheQueryStringAndKeepsTheChosenRow() throws Exception {
		MainActivity main = Phone.startApp();
		Object feed = drawer(main).getAdapter();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		// The reload appends msisdn, unique_key and lang to the current link; msisdn is empty
		// because none is stored.
		String reload = Constant.DOMAIN + "/landing?msisdn=&unique_key=" + Phone.ANDROID_ID + "&lang=th";
		// Compares adapters by identity, so a new adapter shows the feed was fetched again.
		assertTrue(Phone.waitFor(main, () -> drawer(main).getAdapter() != feed));
		assertEquals(reload, shadowOf(PlaceholderFragment.mWebView).getLastLoadedUrl());
		// mLink keeps the bare link without the query string.
		assertEquals(Constant.DOMAIN + "/landing", MainActivity.mLink);
	}

	@Test
	public void backClosesTheDrawerThenGoesBackThenAsksBeforeExit() throws Exception {
		MainActivity main = Phone.startApp();
		NavigationDrawerFragment nav = (NavigationDrawerFragment) main.getFragmentManager().findFragmentById(R.id.navigation_drawer);
		nav.openDrawer();
		Phone.run(main, 500);
		// The first back press only closes the open drawer.
		main.onBackPressed();
		Phone.run(main, 500);
		assertFalse(nav.isDrawerOpen());

		WebView wv = PlaceholderFragment.mWebView;
		shadowOf(wv).setCanGoBack(true);
		// With WebView history, back goes back within the page instead of leaving.
		main.onBackPressed();
		assertEquals(1, shadowOf(wv).getGoBackInvocations());

		shadowOf(wv).setCanGoBack(false);
		// Without history, back shows the exit toast and the activity keeps running.
		main.onBackPressed();
		assertEquals(context.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}
}
