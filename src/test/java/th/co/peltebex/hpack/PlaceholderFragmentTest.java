/*
 * Tests PlaceholderFragment's WebView callbacks on a phone booted with mobile data: links the
 * client takes over, device headers, the script run after a page finishes, load errors, downloads
 * and progress. setUp runs the app to the main screen and takes the static mWebView and its client
 * from the Robolectric shadow. Each test then calls the callbacks directly instead of loading real
 * pages. Results are read back from the shadow's last loaded URL, headers and data, and from the
 * activities that the main screen asked to start.
 */
package th.co.peltebex.hpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import th.co.peltebex.hpack.util.MyPreference;

/** The web view's links, errors, downloads and progress. */
@RunWith(RobolectricTestRunner.class)
public class PlaceholderFragmentTest {

	private MainActivity main;
	private WebView wv;
	private WebViewClient client;

	@Before
	public void setUp() throws Exception {
		Phone.boot(ConnectivityManager.TYPE_MOBILE);
		main = Phone.startApp();
		// boot sets mWebView to null, so this is the web view of the fragment created in this run.
		wv = PlaceholderFragment.mWebView;
		client = shadowOf(wv).getWebViewClient();
	}

	@Test
	public void anAppLinkSetsTheMsisdnLoadsItsUrlAndRefreshesTheDrawer() throws Exception {
		String page = Constant.DOMAIN + "/topup#topup";
		// The expected MSISDN is the link's number with its leading 0 replaced by 66.
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://app/?r=callapp&url=" + Uri.encode(page) + "&msisdn=0898765432"));
		assertEquals("66898765432", MainActivity.MSISDN);
		assertEquals(page, MainActivity.mLink);
		assertEquals(page, shadowOf(wv).getLastLoadedUrl());
		assertEquals(Phone.ANDROID_ID, shadowOf(wv).getLastAdditionalHttpHeaders().get("unique_key"));
		client.onPageFinished(wv, page);
		// After the page finishes, the fragment calls callweb with the fragment part of the link,
		// here "topup".
		assertEquals("javascript:callweb(\"topup\")", shadowOf(wv).getLastLoadedUrl());

		// The drawer refreshes through the server's menu feed for the new number, so the test
		// waits for the profile instead of reading it once.
		assertTrue(Phone.waitFor(main, () -> "Malee Suksai".equals(MainActivityTest.profileText(main, R.id.fullname))));
		assertEquals("0898765432", MainActivityTest.profileText(main, R.id.msisdn));
		assertTrue(Phone.waitFor(main, () -> MainActivityTest.titled("th")));
	}

	@Test
	public void otherLinksLoadInPlaceOrOpenOutside() throws Exception {
		String other = Constant.DOMAIN + "/news";
		assertTrue(client.shouldOverrideUrlLoading(wv, other));
		assertEquals(other, MainActivity.mLink);
		assertEquals(other, shadowOf(wv).getLastLoadedUrl());
		assertEquals("1.5.1", shadowOf(wv).getLastAdditionalHttpHeaders().get("version"));
		// a foreign host, even one that begins with "app", gets no device headers
		String foreign = "http://apps.example/news";
		assertTrue(client.shouldOverrideUrlLoading(wv, foreign));
		assertEquals(foreign, shadowOf(wv).getLastLoadedUrl());
		assertNull(shadowOf(wv).getLastAdditionalHttpHeaders().get("unique_key"));

		// market: and tel: links are not loaded. The client starts an activity for them, and mLink
		// stays at the last loaded URL, as the later assert shows.
		assertTrue(client.shouldOverrideUrlLoading(wv, "market://details?id=com.example.game"));
		// getNextStartedActivity removes the intent it returns, so the asserts must read the
		// started activities in the order they were asked for.
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.game", market.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(wv, "tel:021234567"));
		assertEquals("tel:021234567", shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals(foreign, MainActivity.mLink);

		// A download is handed to another activity with the file's URL as its data, not loaded
		// into the web view.
		shadowOf(wv).getDownloadListener().onDownloadStart(Constant.DOMAIN + "/guide.pdf", "", "", "application/pdf", 1);
		assertEquals(Constant.DOMAIN + "/guide.pdf", shadowOf(main).getNextStartedActivity().getDataString());

		View progress = main.findViewById(R.id.progressBar);
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
		// INVISIBLE, not GONE, so the bar keeps its space in the layout.
		assertEquals(View.INVISIBLE, progress.getVisibility());
	}

	@Test
	public void aLoadErrorShowsTheErrorInTheStoredLanguage() {
		// The stored language is read when the error arrives, so changing it between two errors
		// switches the text of the error page.
		MyPreference.setLang(main, "th");
		client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "lookup", Constant.DOMAIN + "/news");
		assertTrue(shadowOf(wv).getLastLoadData().data.contains(main.getString(R.string.error_response_th)));
		MyPreference.setLang(main, "en");
		client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "lookup", Constant.DOMAIN + "/news");
		assertTrue(shadowOf(wv).getLastLoadData().data.contains(main.getString(R.string.error_response_en)));
	}
}
