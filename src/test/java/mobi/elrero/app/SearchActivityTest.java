/*
 * Robolectric tests of the search screen over the restaurant list. Each test opens the list at a
 * simulated GPS fix and lets its first query reach the local server, then works the search
 * screen's address box, distance bar and buttons and checks the next query URL and the names
 * shown. Every query goes through answer before the test continues, so the list's task and the
 * main looper are settled.
 */
package mobi.elrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(shadows = { DeviceShadows.LocationSettings.class, DeviceShadows.KnownAddress.class })
public class SearchActivityTest extends ServerTest {

	SearchActivity search;

	/** The list open at the GPS location, with the search screen on top. */
	RestaurantListView openSearch() throws Exception {
		// The list's first query is answered before the search activity is built, so that task is
		// done before the search starts another.
		RestaurantListView list = openAt(LAT, LONG);
		answer(list);
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		return list;
	}

	// Every search must close the search screen at once, even for an empty or unknown address.
	void searchFor(String address) {
		((EditText) search.findViewById(R.id.editAddress)).setText(address);
		search.findViewById(R.id.btnSearch).performClick();
		assertTrue(search.isFinishing());
	}

	// The count comes from the adapter but the names come from restaurantsList, so both must hold
	// the same rows. Three rows give "A;B;C;", with a trailing semicolon.
	String names(RestaurantListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.adapter.getCount(); i++) {
			names.append(list.restaurantsList.get(i).get(RestaurantListView.KEY_NAME)).append(';');
		}
		return names.toString();
	}

	@Test
	public void addressAndDistanceRequery() throws Exception {
		RestaurantListView list = openSearch();
		((SeekBar) search.findViewById(R.id.seekDist)).setProgress(4);
		// Progress 4 must read as 7 miles and send dist=7.0. With the bar untouched the distance
		// is 20.
		assertEquals("7 miles", ((TextView) search.findViewById(R.id.textDist)).getText().toString());
		searchFor("Park Slope, Brooklyn");
		assertTrue(list.queryURL.endsWith("?lat=40.672&long=-73.977&dist=7.0"));
		answer(list);
		assertEquals("Park Slope Bistro;Essex Street Grill;Midtown Falafel;", names(list));
	}

	@Test
	public void emptyOrUnknownAddressSearchesAtTheCurrentLocation() throws Exception {
		RestaurantListView list = openSearch();
		searchFor("");
		// An empty address falls back to the GPS fix, with the default 20 miles.
		assertTrue(list.queryURL.endsWith("?lat=40.7484&long=-73.9857&dist=20.0"));
		answer(list);
		// With the list's stored latitude set to "0", an unknown address must still send the GPS
		// fix rather than that value.
		list.strCurrentLat = "0";
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		searchFor("Nowhere at all");
		assertTrue(list.queryURL.endsWith("?lat=40.7484&long=-73.9857&dist=20.0"));
		answer(list);
	}

	@Test
	public void barTouchedButNotMovedKeepsItsDistance() throws Exception {
		RestaurantListView list = openSearch();
		SeekBar bar = (SeekBar) search.findViewById(R.id.seekDist);
		// Touch starts and stops with no progress change, so both the label and the distance sent
		// stay at the default.
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals("20 miles", ((TextView) search.findViewById(R.id.textDist)).getText().toString());
		searchFor("");
		assertTrue(list.queryURL.endsWith("&dist=20.0"));
		answer(list);
	}

	@Test
	public void cancelOrBackClosesSearchAndThenTheList() throws Exception {
		locate(LAT, LONG);
		for (int i = 0; i < 2; i++) {
			// The list is built through a controller so it can be paused and resumed, as when
			// coming back from the search screen.
			ActivityController<RestaurantListView> list = Robolectric.buildActivity(RestaurantListView.class).setup();
			answer(list.get());
			search = Robolectric.buildActivity(SearchActivity.class).setup().get();
			if (i == 0) {
				search.findViewById(R.id.btnCancel).performClick();
			} else {
				search.onBackPressed();
			}
			assertTrue(search.isFinishing());
			// Closing the search does not finish the list; only the list's resume afterwards does.
			assertFalse(list.get().isFinishing());
			list.pause().resume();
			assertTrue(list.get().isFinishing());
		}
	}

	@Test
	public void areaSearchOpensTheListWithSearchOnTop() throws Exception {
		GKRM gkrm = Robolectric.buildActivity(GKRM.class).setup().get();
		((MainFragment.WebAppInterface) shadowOf(MainFragment.web).getJavascriptInterface("Android"))
				.openAreaSearch();
		Intent started = shadowOf(gkrm).getNextStartedActivity();
		// The intent that the page bridge started opens the list, which must start the search
		// screen at once and run no query.
		RestaurantListView list = Robolectric.buildActivity(RestaurantListView.class, started).setup().get();
		assertEquals(SearchActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertNull(list.parsejsontask);
	}
}
