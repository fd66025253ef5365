/*
 * Shows the saved favorites in a multi-choice list. A tap opens a favorite's URL, and a long press
 * offers share, open or delete in a dialog. onCreate opens one DataHelper and a cursor of all
 * favorites, and the activity keeps both for its whole lifetime. That cursor is requeried on
 * resume and after a successful delete, and both are closed in onDestroy. Opening always goes
 * through openURL, which reads column 2 of the favorite row and hands it to GKRM as the "url"
 * extra. EfficientAdapter draws each row straight from the same shared cursor.
 */
package mobi.elrero.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import mobi.elrero.app.util.DataHelper;
import mobi.elrero.app.util.HelperMethods;

/**
 * Displays a list of Favorite links.
 */
public class Favorites extends ListActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	// Unique identifiers for displaying of alertdialog
	private static final int SHARE_FAV = 0;
	/**
	 * These values must equal the positions of the matching strings in longItemClickDialog,
	 * because the dialog's which argument is the index of the tapped item; for example, tapping
	 * the second entry gives 1, which selects OPEN_FAV.
	 */
	private static final int OPEN_FAV = 1;
	private static final int DELETE_FAV = 2;
	// Array of titles in alertdialogs
	private String[] longItemClickDialog = null;

	// List of selected item in list
	private static ArrayList<String> checkList = new ArrayList<String>();

	// Cursors
	Cursor cur = null;
	/**
	 * Opened in onCreate and closed in onDestroy. The dialog handlers and openURL each open and
	 * close their own DataHelper instead of using this one.
	 */
	DataHelper db = null;

	/**
	 * Static, so each onCreate replaces it with a helper bound to the newest instance. The delete
	 * handler uses it for its centered result toasts.
	 */
	private static HelperMethods mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.links);

		mHelper = new HelperMethods(this);

		db = new DataHelper(this);

		ListView listView = getListView();

		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);

		// Set properties
		listView.setItemsCanFocus(false);
		// Multiple choice mode gives rows a checked state. Items are set not focusable, so a tap
		// on a row still reaches onItemClick and onItemLongClick.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setLongClickable(true);

		listView.setFastScrollEnabled(true);

		// "_id" is the id column a CursorAdapter requires. getView reads both of these columns by
		// name.
		String[] displayFields = { "_id", "title" };

		db.open();
		cur = db.getAllFavorites("ASC", null);
		// Layout id 0 is passed because EfficientAdapter.getView inflates R.layout.links_layout
		// itself and never uses the base class layout.
		setListAdapter(new EfficientAdapter(this, 0, cur, displayFields,
				new int[] { R.id.link_id, R.id.link_title }));

		// Entry order must follow SHARE_FAV, OPEN_FAV, DELETE_FAV.
		longItemClickDialog = new String[3];
		longItemClickDialog[0] = getString(R.string.share_fav);
		longItemClickDialog[1] = getString(R.string.open_fav);
		longItemClickDialog[2] = getString(R.string.delete_fav);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-runs the cursor's query so the list reflects any change to the favorites made while
		// the activity was not in front.
		cur.requery();
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before the DataHelper that produced it.
		cur.close();
		db.close();
		super.onDestroy();
	}


	/**
	 * Handles the click on a link.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// With a cursor adapter, id is the row's "_id" value, so it is the favorite's database id
		// that openURL looks up.
		openURL(id);
	}

	/**
	 * Returning true marks the long press as consumed, so it is not also handled as a normal
	 * click.
	 */
	public final boolean onItemLongClick(final AdapterView<?> parent,
			View v, int position, final long id) {

		new AlertDialog.Builder(this)
				.setTitle(R.string.title_options).setItems(longItemClickDialog,
						new DialogInterface.OnClickListener() {
							/**
							 * Handles the click on the dialog buttons.
							 */
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case SHARE_FAV: {
									DataHelper db = new DataHelper(Favorites.this);
									db.open();
									Cursor c = db.getFavorite(id);
									// Column 2 of the favorite row is taken as the URL, the same
									// index openURL reads.
									String Url = c.getString(2);
									c.close();
									db.close();

									Intent i = new Intent();
									i.setAction(Intent.ACTION_SEND);
									i.setType("text/plain");
									i.putExtra(Intent.EXTRA_TEXT, Url);
									// The chooser lists every app that accepts plain-text shares,
									// under the share title.
									startActivity(Intent.createChooser(i,
											getString(R.string.share_fav)));
									break;
								}
								case OPEN_FAV: {
									openURL(id);
									break;
								}

								case DELETE_FAV: {

									
									// Deletion needs a second confirmation. The cancel button has
									// a null listener, so it only dismisses the dialog.
									AlertDialog dialogDeleteLink = new AlertDialog.Builder(
											Favorites.this)
											.setMessage(
													R.string.message_delete_fav)
											.setPositiveButton(
													R.string.dialog_delete_fav,
													new DialogInterface.OnClickListener() {
														/**
														 * Handles the click on
														 * a button. The
														 * favorite is deleted
														 * and the list is
														 * refreshed.
														 */
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															DataHelper db = new DataHelper(
																	Favorites.this);
															db.open();
															// On success the activity's shared cursor is
															// requeried so the row disappears. On failure the
															// list is left unchanged and only a failure toast is
															// shown.
															if (db.deleteFavorite(id)) {

																mHelper.customToast(
																		getString(R.string.message_fav_deleted),
																		Toast.LENGTH_LONG,
																		Gravity.CENTER);

																cur.requery();
															} else {
																mHelper.customToast(
																		getString(R.string.message_fav_not_deleted),
																		Toast.LENGTH_LONG,
																		Gravity.CENTER);
															}

															db.close();

														}

													})
											.setNegativeButton(
													R.string.dialog_cancel,
													null).create();
									dialogDeleteLink.show();
								}
								}
							}

						}).show();

		return true;
	}

	/**
	 * Opens the URL of a favorite link.
	 * 
	 * @param id
	 *            the database id of the link
	 */
	private void openURL(long id) {
		// An activity is started from the base context rather than the activity, so
		// FLAG_ACTIVITY_NEW_TASK is set below, as Android requires for a non-Activity context.
		Context con = getBaseContext();
		DataHelper db = new DataHelper(con);
		db.open();
		Cursor c = db.getFavorite(id);
		db.close();

		Intent i = new Intent(con, GKRM.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The stored text is parsed as a Uri and turned back into a string before it is sent as
		// the "url" extra.
		i.putExtra("url",
				Uri.parse(c.getString(2)).toString());
		c.close();
		con.startActivity(i);

	}

	/**
	 * Binds rows by hand in getView instead of through the base class binding. It caches child
	 * views in a ViewHolder and moves the shared cursor to each requested position.
	 */
	private static class EfficientAdapter extends SimpleCursorAdapter {

		private LayoutInflater mInflater;
		private Context context;
		private Cursor c;

		public EfficientAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			// Cache the LayoutInflate to avoid asking for a new one
			// each time.
			this.c = c;
			this.context = context;
			mInflater = LayoutInflater.from(context);

		}

		/**
		 * View holder pattern
		 */
		static class ViewHolder {
			/**
			 * The checkbox shows the row's "_id" as its text and also keeps it as its tag.
			 */
			CheckBox link_id;
			TextView link_title;
		}

		/**
		 * Populate new items in the list.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			ViewHolder holder;
			if (view == null) {

				view = mInflater.inflate(R.layout.links_layout, null);
				holder = new ViewHolder();

				holder.link_id = (CheckBox) view.findViewById(R.id.link_id);
				holder.link_title = (TextView) view
						.findViewById(R.id.link_title);

				// The holder is stored on the row, so recycled rows skip the findViewById lookups.
				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}

			// The cursor is shared with the activity, so it must be repositioned on every call
			// before any column is read.
			c.moveToPosition(position);

			String link_id = c.getString(c.getColumnIndex("_id"));
			String link_title = c.getString(c
					.getColumnIndex("title"));

			holder.link_id.setText(link_id);
			holder.link_id.setTag(link_id);
			holder.link_title.setText(link_title);

			return view;
		}

	}

}
