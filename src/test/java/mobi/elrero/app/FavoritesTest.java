/*
 * Checks the favorites list in both of its hosts: favorite_fragment shown from GKRM's menu, and
 * the Favorites activity. Each test seeds three favorites out of title order, opens one host,
 * which sets screen and list, and runs a shared check, so both hosts must behave the same. The
 * DataHelper opened before each test lets the test change the store behind the list, and it is
 * closed afterwards.
 */
package mobi.elrero.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mobi.elrero.app.util.DataHelper;

@RunWith(AppTestRunner.class)
public class FavoritesTest {

	static final String URL = "http://app.dining-guide.example/";

	DataHelper db;
	/**
	 * Row ids returned by insertFavorite; rows show them beside the title, and clicks pass them as
	 * the item id.
	 */
	long zeta, alpha, mid;
	ActivityController<?> screen;
	ListView list;

	@Before
	public void save() {
		db = new DataHelper(RuntimeEnvironment.getApplication()).open();
		zeta = db.insertFavorite("Zeta Grill", URL + "zeta.php");
		alpha = db.insertFavorite("Alpha Deli", URL + "alpha.php");
		mid = db.insertFavorite("Mid Cafe", URL + "mid.php");
	}

	@After
	public void close() {
		db.close();
	}

	/** favorite_fragment, shown from GKRM's favorites item. */
	void openFragment() {
		ActivityController<GKRM> gkrm = Robolectric.buildActivity(GKRM.class).setup();
		shadowOf(gkrm.get()).clickMenuItem(R.id.action_favorites);
		// The fragment transaction is committed asynchronously; idling the main looper runs it, so
		// findFragmentById finds the fragment.
		shadowOf(Looper.getMainLooper()).idle();
		screen = gkrm;
		list = ((favorite_fragment) gkrm.get().getSupportFragmentManager()
				.findFragmentById(android.R.id.content)).getListView();
	}

	void openActivity() {
		ActivityController<Favorites> favorites = Robolectric.buildActivity(Favorites.class).setup();
		screen = favorites;
		list = favorites.get().getListView();
	}

	List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((CheckBox) row.findViewById(R.id.link_id)).getText() + " "
					+ ((TextView) row.findViewById(R.id.link_title)).getText());
		}
		return rows;
	}

	void checkSortedListFollowsTheStore() {
		// Inserted as Zeta, Alpha, Mid, but listed by title ascending.
		assertEquals(List.of(alpha + " Alpha Deli", mid + " Mid Cafe", zeta + " Zeta Grill"), rows());
		long beta = db.insertFavorite("Beta Bakery", URL + "beta.php");
		// Pausing and resuming must bring the new row in. Beta sorts between Alpha and Mid, so it
		// lands at index 1.
		screen.pause().resume();
		assertEquals(beta + " Beta Bakery", rows().get(1));
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	void checkTapOpensThePage() {
		// After sorting, row 0 is Alpha Deli, so the click carries alpha's id.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, alpha);
		Intent open = started();
		assertEquals(URL + "alpha.php", open.getStringExtra("url"));
		// Starting GKRM with the tap's intent must load that page in the browser.
		Robolectric.buildActivity(GKRM.class, open).setup();
		assertEquals(URL + "alpha.php", shadowOf(MainFragment.web).getLastLoadedUrl());
	}

	/** Long-presses the row of id and picks the option at index. */
	void option(long id, int index) {
		// Every call passes position 0 and a null view, so the options must act on the id alone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, id);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new String[] { "Share", "Open", "Delete" }, shadowOf(options).getItems());
		shadowOf(options).clickOnItem(index);
	}

	void confirm(int button) {
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_delete_fav),
				shadowOf(confirm).getMessage());
		confirm.getButton(button).performClick();
		// Idling runs what the click posted, so the dialog's result is applied before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String toast() {
		// The toast's custom view is a TextView holding the message.
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	void checkLongPressSharesOpensDeletes() {
		option(mid, 0);
		// Share goes through a chooser; the ACTION_SEND intent itself travels as the chooser's
		// EXTRA_INTENT.
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(URL + "mid.php", share.getStringExtra(Intent.EXTRA_TEXT));
		option(mid, 1);
		assertEquals(URL + "mid.php", started().getStringExtra("url"));

		option(mid, 2);
		// Cancelling the confirmation leaves all three rows.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, list.getAdapter().getCount());
		option(mid, 2);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_fav_deleted), toast());
		assertEquals(List.of(alpha + " Alpha Deli", zeta + " Zeta Grill"), rows());
		// Deleted elsewhere while the list still shows it.
		option(zeta, 2);
		// The row is removed from the store after its dialog opened, so confirming finds nothing
		// to delete and the not-deleted message appears.
		db.deleteFavorite(zeta);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_fav_not_deleted), toast());
	}

	@Test
	public void fragmentListsSortedByTitle() {
		openFragment();
		checkSortedListFollowsTheStore();
	}

	@Test
	public void activityListsSortedByTitle() {
		openActivity();
		checkSortedListFollowsTheStore();
	}

	@Test
	public void fragmentTapOpensThePage() {
		openFragment();
		checkTapOpensThePage();
	}

	@Test
	public void activityTapOpensThePage() {
		openActivity();
		checkTapOpensThePage();
	}

	@Test
	public void fragmentLongPressSharesOpensDeletes() {
		openFragment();
		checkLongPressSharesOpensDeletes();
	}

	@Test
	public void activityLongPressSharesOpensDeletes() {
		openActivity();
		checkLongPressSharesOpensDeletes();
	}

	@Test
	public void storeKeepsFavorites() {
		// All three titles contain an e, so the filter keeps them all and this checks DESC
		// ordering: Zeta, Mid, Alpha. Column 1 is the title and column 2 the URL.
		Cursor scoped = db.getAllFavorites("DESC", DataHelper.FAVORITES_TITLE + " LIKE '%e%'");
		List<String> titles = new ArrayList<String>();
		while (scoped.moveToNext()) {
			titles.add(scoped.getString(1));
		}
		assertEquals(List.of("Zeta Grill", "Mid Cafe", "Alpha Deli"), titles);
		// The cursor comes back already on its row, so no move is needed before reading.
		Cursor one = db.getFavorite(mid);
		assertEquals("Mid Cafe", one.getString(1));
		assertEquals(URL + "mid.php", one.getString(2));

		// A match needs both the title and the URL.
		assertEquals(1, db.getFavoriteByTitleUrl("Mid Cafe", URL + "mid.php"));
		assertEquals(0, db.getFavoriteByTitleUrl("Zeta Grill", URL + "mid.php"));
		assertEquals(1, db.getFavoriteByUrl(URL + "mid.php"));
		// The update replaces both fields, so the old URL is no longer found. For an id with no
		// row it returns false.
		assertTrue(db.updateFavorite(mid, "Mid Bistro", URL + "bistro.php"));
		assertEquals("Mid Bistro", db.getFavorite(mid).getString(1));
		assertEquals(0, db.getFavoriteByUrl(URL + "mid.php"));
		assertFalse(db.updateFavorite(999, "None", URL));

		assertTrue(db.deleteFavorite(mid));
		assertFalse(db.deleteFavorite(mid));
		// With no order and no filter, the two favorites left are counted.
		assertEquals(2, db.getAllFavorites(null, null).getCount());
	}
}
