/*
 * Base for the list tests: before each test it starts a RestaurantServer on stubs/restaurants.json
 * and puts the server's URL in the elrero.baseurl system property. After each test it stops the
 * server and clears the property, so the next test's new port takes over. Helpers set a GPS-only
 * location on Robolectric's location manager, open the list there and wait for the list's query to
 * be answered.
 */
package mobi.elrero.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Runs the restaurant server stand-in on its data file, with the app pointed at it, and sets the
 * device's location.
 */
public abstract class ServerTest {

	// Near the Empire State Building: four rows lie within 20 miles, one in Chicago does not.
	static final double LAT = 40.7484, LONG = -73.9857;

	RestaurantServer server;
	ShadowLocationManager locations;

	@Before
	public void setUp() throws Exception {
		server = new RestaurantServer(new File("stubs/restaurants.json"));
		System.setProperty("elrero.baseurl", server.baseUrl());
		locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("elrero.baseurl");
	}

	static Location at(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		return location;
	}

	/** GPS alone on, at (lat, lng). */
	void locate(double lat, double lng) {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Network is turned off so the GPS fix is the only location.
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		locations.simulateLocation(at(LocationManager.GPS_PROVIDER, lat, lng));
	}

	/** Starts the list as the page bridge does, with GPS at (lat, lng). */
	RestaurantListView openAt(double lat, double lng) {
		locate(lat, lng);
		return Robolectric.buildActivity(RestaurantListView.class).setup().get();
	}

	/** Waits for the query and shows its answer. */
	static void answer(RestaurantListView list) throws Exception {
		// A query must be under way, since otherwise parsejsontask is null. This waits at most 20
		// seconds, then idles the main looper so that results posted to it are shown.
		list.parsejsontask.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int shown(View row, int id) {
		return row.findViewById(id).getVisibility();
	}
}
