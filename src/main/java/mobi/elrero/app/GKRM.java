/*
 * Hosts the app's browser screen: a MainFragment fills the content area, and the options menu acts
 * on the page that fragment's static web view shows. Saving a favorite opens DataHelper, checks by
 * URL and closes it again within one call. The favorites list is swapped in on the back stack, and
 * Home pops that stack before loading the start page.
 */
package mobi.elrero.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import mobi.elrero.app.util.DataHelper;
import mobi.elrero.app.util.HelperMethods;

/**
 * The launcher screen. Shows the browser (MainFragment); its menu shares or saves the current page,
 * or shows the favorites in place of the browser.
 */
public class GKRM extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the existing MainFragment, so adding one
		// here again would stack a second browser.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new MainFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.gkrm, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.action_share) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, MainFragment.web.getUrl());
			startActivity(Intent.createChooser(i, getString(R.string.action_share)));
		} else if (itemId == R.id.action_thumb) {
			String url = MainFragment.web.getUrl();
			int message = R.string.message_fav_exists;
			DataHelper db = new DataHelper(this);
			db.open();
			// A count of 0 means no favorite has this URL. The title plays no part, so the same
			// page saved under another title still counts as existing.
			if (db.getFavoriteByUrl(url) == 0) {
				db.insertFavorite(MainFragment.web.getTitle(), url);
				message = R.string.message_fav_saved;
			}
			db.close();
			new HelperMethods(this).customToast(getString(message), Toast.LENGTH_LONG, Gravity.CENTER);
		} else if (itemId == R.id.action_favorites) {
			// Back pops this and shows the browser again.
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new favorite_fragment())
					.addToBackStack(null).commit();
		} else if (itemId == android.R.id.home) {
			// Home leaves the favorites, if shown, and goes to the start page.
			getSupportFragmentManager().popBackStackImmediate();
			MainFragment.loadURL(MainFragment.APP_URL);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
