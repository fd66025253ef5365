/*
 * Runs RestaurantListView against the server that ServerTest provides, with location settings that
 * follow the shadowed LocationManager. Most tests open the list at a location, let the server
 * answer, then read the adapter's rows, the dialogs and the intents the activity starts. They
 * cover order and distances, which row fields show, logo fetching, empty and failed answers,
 * missing location or network, row taps and the menu.
 */
package mobi.elrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * LocationSettings makes the settings check agree with the providers each test turns on or off.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = DeviceShadows.LocationSettings.class)
public class RestaurantListViewTest extends ServerTest {

	@Test
	public void gpsListsNearbyRestaurantsNearestFirst() throws Exception {
		RestaurantListView list = openAt(LAT, LONG);
		// The query carries the location as lat and long, plus a dist of 20.0.
		assertTrue(list.queryURL.endsWith("?lat=40.7484&long=-73.9857&dist=20.0"));
		// The first dialog shown is the progress dialog for the request; it must be gone once the
		// answer is handled.
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertTrue(progress instanceof ProgressDialog);
		answer(list);
		assertFalse(progress.isShowing());

		// The row with null coordinates is left out; Chicago is too far.
		assertEquals(4, list.adapter.getCount());
		String[] names = { "Midtown Falafel", "Essex Street Grill", "Park Slope Bistro", "Teaneck Pizza" };
		// Rows run nearest first, with the distance to two decimals and an " mi" suffix.
		String[] miles = { "0.75 mi", "1.93 mi", "4.95 mi", "9.77 mi" };
		for (int i = 0; i < 4; i++) {
			View row = list.adapter.getView(i, null, list.list);
			assertEquals(names[i], text(row, R.id.restName));
			assertEquals(miles[i], text(row, R.id.distance));
			// Logos go through ImageLoader, which shows the placeholder while loading.
			assertEquals(R.drawable.no_logo, shadowOf(((ImageView) row.findViewById(R.id.list_image))
					.getDrawable()).getCreatedFromResId());
		}
		// Row 1 shows phone, address, cuisine, web address, arrow and its own background colour.
		// Row 3 keeps its phone but hides arrow, cuisine, web address and globe.
		View client = list.adapter.getView(1, null, list.list);
		assertEquals("212-555-0101", text(client, R.id.phoneNumber));
		assertEquals("120 Essex St", text(client, R.id.address));
		assertEquals("Cuisine: Grill", text(client, R.id.cuisine));
		assertEquals("essexgrill.example", text(client, R.id.url));
		assertEquals(View.VISIBLE, shown(client, R.id.rightArrow));
		assertEquals(0xFFECEDE8, ((ColorDrawable) client.findViewById(R.id.back_list).getBackground()).getColor());
		View other = list.adapter.getView(3, null, list.list);
		assertEquals("201-555-0104", text(other, R.id.phoneNumber));
		for (int id : new int[] { R.id.rightArrow, R.id.cuisine, R.id.url, R.id.imgGlobe }) {
			assertEquals(View.GONE, shown(other, id));
		}
		// No phone and no web address: both hidden.
		View bare = list.adapter.getView(0, null, list.list);
		assertEquals(View.GONE, shown(bare, R.id.phoneNumber));
		assertEquals(View.GONE, shown(bare, R.id.url));
		assertEquals(View.GONE, list.no_results.getVisibility());
	}

	@Test
	public void everyLogoIsFetchedIntoRestImageList() throws Exception {
		RestaurantListView list = openAt(LAT, LONG);
		answer(list);
		// Midtown Falafel has no logo; the logos of rows 1, 3 and 4 are downloaded (and fail here).
		long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 seconds, since entries arrive as downloads finish. A failed download
		// still adds an entry, with a null bitmap, so four entries are expected.
		while (list.restImageList.size() < 4 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(4, list.restImageList.size());
		assertTrue(list.restImageList.get(0).containsKey("2"));
	}

	@Test
	public void networkProviderAloneQueriesAtTheLocationClientsLocation() throws Exception {
		// With GPS off and only the network provider giving a fix, the query uses that fix.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations.simulateLocation(at(LocationManager.NETWORK_PROVIDER, 40.72, -73.988));
		RestaurantListView list = Robolectric.buildActivity(RestaurantListView.class).setup().get();
		// Idling the main looper lets the activity finish what it posted before the query is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.queryURL.endsWith("?lat=40.72&long=-73.988&dist=20.0"));
		answer(list);
		// Essex Street Grill is nearest to that fix.
		assertEquals("Essex Street Grill", list.restaurantsList.get(0).get(RestaurantListView.KEY_NAME));
	}

	@Test
	public void emptyAnswerShowsNoResultsAndHttpErrorShowsNetworkError() throws Exception {
		// A location with no restaurants nearby gets an empty answer.
		RestaurantListView list = openAt(0, -150);
		answer(list);
		assertEquals(0, list.adapter.getCount());
		assertEquals(View.VISIBLE, list.no_results.getVisibility());
		assertEquals(list.getString(R.string.message_no_results), list.no_results.getText().toString());

		// Changing elrero.baseurl affects the next getRestaurants call, so a wrong base makes this
		// request fail with an HTTP error.
		System.setProperty("elrero.baseurl", server.baseUrl() + ".missing");
		list.getRestaurants();
		answer(list);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network Error", shadowOf(error).getMessage());

		// A failed request after a parsed answer is an error too, not the earlier answer again.
		System.setProperty("elrero.baseurl", server.baseUrl());
		// With the base URL restored, this failure comes from the stopped server alone.
		// assertNotSame proves a new error dialog was shown.
		server.stop();
		list.getRestaurants();
		answer(list);
		assertNotSame(error, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void noLocationProviderAsksToOpenTheSettings() {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		RestaurantListView list = Robolectric.buildActivity(RestaurantListView.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.message_no_gps), shadowOf(dialog).getMessage());
		// Yes opens the location settings for a result and leaves the list open; No finishes it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		assertEquals(121, settings.requestCode);
		assertFalse(list.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());
	}

	@Test
	public void noNetworkShowsTheConnectionDialogThatCloses() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		RestaurantListView list = Robolectric.buildActivity(RestaurantListView.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.message_connection), shadowOf(dialog).getMessage());
		// Without a network no parse task is created, and OK on the dialog finishes the activity.
		assertNull(list.parsejsontask);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());
	}

	@Test
	public void rowActionsDialMapBrowseAndOpenTheClientsPage() throws Exception {
		RestaurantListView list = openAt(LAT, LONG);
		answer(list);
		View client = list.adapter.getView(1, null, list.list);
		// Phone, address and web address each start an outside app: a dial intent, a map at the
		// row's coordinates, and the site with a scheme added.
		client.findViewById(R.id.phoneNumber).performClick();
		Intent dial = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:212-555-0101", dial.getDataString());
		client.findViewById(R.id.address).performClick();
		assertEquals("http://maps.google.com/maps?f=q&hl=en&geocode=&q=40.7205,-73.988&ie=UTF8&z=16",
				shadowOf(list).getNextStartedActivity().getDataString());
		client.findViewById(R.id.url).performClick();
		assertEquals("http://essexgrill.example", shadowOf(list).getNextStartedActivity().getDataString());

		// Tapping the client row opens GKRM on that restaurant's detail page; tapping a row
		// without the arrow starts nothing.
		list.list.performItemClick(client, 1, 1);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(GKRM.class.getName(), detail.getComponent().getClassName());
		Robolectric.buildActivity(GKRM.class, detail).setup();
		assertEquals("https://app.foodlist.example/restaurant-detail.php?id=1",
				shadowOf(MainFragment.web).getLastLoadedUrl());

		list.list.performItemClick(list.adapter.getView(0, null, list.list), 0, 0);
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void menuOpensSearchAndRefreshRestarts() throws Exception {
		RestaurantListView list = openAt(LAT, LONG);
		answer(list);
		shadowOf(list).clickMenuItem(R.id.action_search);
		assertEquals(SearchActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// Refresh finishes the list and starts it again with an intent equal under filterEquals.
		// That comparison covers action, data, type, class and categories, but not extras.
		shadowOf(list).clickMenuItem(R.id.action_refresh);
		assertTrue(list.isFinishing());
		assertTrue(shadowOf(list).getNextStartedActivity().filterEquals(list.getIntent()));
	}
}
