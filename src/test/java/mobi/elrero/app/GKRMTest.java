/*
 * Starts GKRM from an intent, with or without a "url" extra, and reads what the browser loaded
 * from the static MainFragment.web after each start. Tests cover which URLs the extra may open,
 * the bundled offline pages, which links leave the app and the page's JavaScript bridge. They also
 * cover the options menu with the favorites store, Home, and the paid-version check.
 */
package mobi.elrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mobi.elrero.app.util.DataHelper;
import mobi.elrero.app.util.HelperMethods;

@RunWith(AppTestRunner.class)
public class GKRMTest {

	static final String PAGE = "http://app.dining-guide.example/menu.php";

	static GKRM start(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GKRM.class);
		// A null url sends no extra at all, as a plain launch does.
		if (url != null) {
			intent.putExtra("url", url);
		}
		return Robolectric.buildActivity(GKRM.class, intent).setup().get();
	}

	static String loaded() {
		return shadowOf(MainFragment.web).getLastLoadedUrl();
	}

	static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	@Test
	public void urlExtraOpensTheAppsPagesOnly() {
		start(PAGE);
		assertEquals(PAGE, loaded());
		// A page on another host, or on a host that merely begins with the app's name, falls back
		// to APP_URL.
		start("http://elsewhere.example/menu.php");
		assertEquals(MainFragment.APP_URL, loaded());
		start("https://dining-guide.elsewhere.example/menu.php");
		assertEquals(MainFragment.APP_URL, loaded());
	}

	@Test
	public void noNetworkAndLoadErrorShowTheBundledPages() throws Exception {
		// With no active network at start, the browser opens the bundled noconn page in place of
		// the requested one.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		GKRM gkrm = start(PAGE);
		assertEquals("file:///android_asset/www/noconn.html", loaded());
		// A load error reported through the WebViewClient switches to the bundled error page once
		// the main looper runs what was posted.
		shadowOf(MainFragment.web).getWebViewClient().onReceivedError(MainFragment.web, -2, "offline", PAGE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("file:///android_asset/www/error.html", loaded());
		for (String page : new String[] { "noconn.html", "error.html" }) {
			try (InputStream in = gkrm.getAssets().open("www/" + page)) {
				// The \A delimiter makes the whole file one token, so this checks that both pages
				// exist in the assets and have a title.
				assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("<title>"));
			}
		}
	}

	@Test
	public void linksLeaveTheAppButForItsOwnPages() {
		GKRM gkrm = start(null);
		WebViewClient client = shadowOf(MainFragment.web).getWebViewClient();
		// Phone, map, PDF, mail and foreign-host links are each handed to another app. The client
		// returns true and starts ACTION_VIEW with the same URL, even for the PDF on the app's own
		// host.
		for (String url : new String[] { "tel:212-555-0101", "http://maps.google.com/maps?q=40.7,-73.9",
				"http://app.dining-guide.example/menu.pdf", "mailto:info@dining-guide.example",
				"http://elsewhere.example/" }) {
			assertTrue(client.shouldOverrideUrlLoading(MainFragment.web, url));
			Intent out = shadowOf(gkrm).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, out.getAction());
			assertEquals(url, out.getDataString());
		}
		// The app's own pages and the restaurant detail pages stay in the web view, returning
		// false and starting nothing.
		assertFalse(client.shouldOverrideUrlLoading(MainFragment.web, PAGE));
		assertFalse(client.shouldOverrideUrlLoading(MainFragment.web,
				"https://app.foodlist.example/restaurant-detail.php?id=1"));
		assertNull(shadowOf(gkrm).getNextStartedActivity());
	}

	@Test
	public void pageBridgeToastsAndOpensTheList() {
		GKRM gkrm = start(null);
		// The page reaches the bridge under the JavaScript name "Android".
		MainFragment.WebAppInterface bridge = (MainFragment.WebAppInterface) shadowOf(MainFragment.web)
				.getJavascriptInterface("Android");
		bridge.showToast("Hello from the page");
		assertEquals("Hello from the page", toast());
		bridge.openLocationSearch();
		Intent list = shadowOf(gkrm).getNextStartedActivity();
		assertEquals(RestaurantListView.class.getName(), list.getComponent().getClassName());
		// Opened from the page, the list gets no "flag" extra.
		assertFalse(list.hasExtra("flag"));
	}

	@Test
	public void menuSharesSavesAndShowsTheFavorites() {
		GKRM gkrm = start(PAGE);
		shadowOf(gkrm).clickMenuItem(R.id.action_share);
		Intent share = shadowOf(gkrm).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(PAGE, share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(gkrm).clickMenuItem(R.id.action_thumb);
		assertEquals(gkrm.getString(R.string.message_fav_saved), toast());
		// A second save of the same URL is refused, leaving one row.
		shadowOf(gkrm).clickMenuItem(R.id.action_thumb);
		assertEquals(gkrm.getString(R.string.message_fav_exists), toast());
		DataHelper db = new DataHelper(gkrm).open();
		assertEquals(1, db.getFavoriteByUrl(PAGE));
		db.close();

		shadowOf(gkrm).clickMenuItem(R.id.action_favorites);
		shadowOf(Looper.getMainLooper()).idle();
		ListView favorites = ((favorite_fragment) gkrm.getSupportFragmentManager()
				.findFragmentById(android.R.id.content)).getListView();
		assertEquals(1, favorites.getAdapter().getCount());
		// Robolectric's WebView gives the URL as the page's title.
		assertEquals(PAGE, ((TextView) favorites.getAdapter().getView(0, null, favorites)
				.findViewById(R.id.link_title)).getText().toString());
		// The menu is built and prepared by hand to read item visibility while the favorites are
		// shown: share and save are hidden, and favorites stays visible.
		MenuBuilder menu = new MenuBuilder(gkrm);
		gkrm.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		gkrm.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertFalse(menu.findItem(R.id.action_share).isVisible());
		assertFalse(menu.findItem(R.id.action_thumb).isVisible());
		assertTrue(menu.findItem(R.id.action_favorites).isVisible());

		// Back pops the favorites transaction, and the browser returns still on the page it
		// showed.
		gkrm.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(gkrm.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MainFragment);
		assertEquals(PAGE, loaded());
	}

	@Test
	public void homeGoesToTheStartPage() {
		GKRM gkrm = start(PAGE);
		shadowOf(gkrm).clickMenuItem(R.id.action_favorites);
		shadowOf(Looper.getMainLooper()).idle();
		// Home pops the favorites and loads APP_URL, not the page shown before.
		shadowOf(gkrm).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(gkrm.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MainFragment);
		assertEquals(MainFragment.APP_URL, loaded());
	}

	@Test
	public void licenceCheckFailsWithoutThePaidPackage() {
		assertFalse(new HelperMethods(start(null)).isProVersion());
	}
}
