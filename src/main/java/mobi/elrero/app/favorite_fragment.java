/*
 * Shows the saved favorites as a list and lets the user open, share or delete one.
 * onActivityCreated opens a DataHelper, fetches every favorite sorted by title and binds the
 * resulting cursor to an EfficientAdapter. That database and cursor stay in the fields db and cur
 * until onDestroyView closes them, and onResume and a successful delete requery cur so the list
 * shows current rows. A tap opens the row's URL, while a long press shows a three-choice dialog.
 * Sharing, opening and deleting each open a short-lived DataHelper of their own and find the row
 * by its _id.
 */
package mobi.elrero.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import mobi.elrero.app.util.DataHelper;
import mobi.elrero.app.util.HelperMethods;

public class favorite_fragment extends SherlockListFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Indices into longItemClickDialog; the long-press switch depends on the labels being stored
	 * in this order: 0 share, 1 open, 2 delete.
	 */
	private final static int SHARE_FAV = 0;
	private final static int OPEN_FAV = 1;
	private final static int DELETE_FAV = 2;
	/**
	 * Static, so it is shared by all instances and replaced whenever onActivityCreated runs; the
	 * delete confirmation uses it for its toasts.
	 */
	private static HelperMethods mHelper;
	private static ArrayList<String> checkList = new ArrayList<String>();
	
	private String[] longItemClickDialog = null;
	
	/**
	 * Cursor bound to the list adapter; it is assigned in onActivityCreated and closed in
	 * onDestroyView, so it can only be used between those two calls.
	 */
	Cursor cur = null;
	DataHelper db = null;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without this the fragment gets no onPrepareOptionsMenu calls.
		setHasOptionsMenu(true);
		
		View rootView = inflater.inflate(R.layout.links, container, false);

		return rootView;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// findItem returns null when the item is absent, so the host menu must already contain
		// action_share and action_thumb.
		MenuItem share_item = menu.findItem(R.id.action_share);
		share_item.setVisible(false);
		
		MenuItem thumb_item = menu.findItem(R.id.action_thumb);
		thumb_item.setVisible(false);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
		// onActivityCreated runs before onResume, so cur is set here; requery reloads rows that
		// may have changed while the fragment was in the background.
		cur.requery();
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		
		mHelper = new HelperMethods(getSherlockActivity());

		ListView lv = getListView();
		lv.setOnItemLongClickListener(this);
		lv.setOnItemClickListener(this);
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setLongClickable(true);
		lv.setFastScrollEnabled(true);
		
		db = new DataHelper(getSherlockActivity());
		// Mapping handed to SimpleCursorAdapter; EfficientAdapter.getView fills these same two
		// views itself, by column name.
		String[] displayFields = new String[] { "_id","title" };
		int[] displayViews = new int[] { R.id.link_id,R.id.link_title};
		
		// The database is not closed here, because cur is read and requeried later. Both are
		// closed with the view.
		db.open();
		
		// Retrieve list of links
		cur = db.getAllFavorites("ASC", null);

		// Setup our adapter - efficient and handles its own CheckBox
		setListAdapter(new EfficientAdapter(getSherlockActivity(), 0, cur,
				displayFields, displayViews));
		
		// Labels for the long-press dialog, stored at the indices SHARE_FAV, OPEN_FAV and
		// DELETE_FAV. They are built here because getString needs the fragment to be attached.
		longItemClickDialog = new String[3];
		longItemClickDialog[0] = getString(R.string.share_fav);
		longItemClickDialog[1] = getString(R.string.open_fav);
		longItemClickDialog[2] = getString(R.string.delete_fav);		

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// The cursor is closed before its database; the next onActivityCreated opens a fresh pair.
		cur.close();
		db.close();
		super.onDestroyView();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// id is the row's _id value as supplied by the cursor adapter, not its list position.
		openURL(id);		
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            final long id) {
		
		final Context context = getSherlockActivity();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_options);
        // which is the index of the tapped label, so it lines up with the constants above.
        builder.setItems(longItemClickDialog,
        		new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    	switch (which) {
                        case SHARE_FAV:
                        	
                        	// A separate DataHelper is opened and closed within this case, so the
                        	// list's own db and cur are left untouched.
                        	DataHelper db = new DataHelper(context);
                        	db.open();
                        	Cursor c = db.getFavorite(id);
                        	// Column 2 is url, because getFavorite selects _id, title and url in
                        	// that order and has already moved to the first row.
                        	String Url = c.getString(2);
                        	c.close();
                        	db.close();
                        	
                        	Intent i = new Intent();
                    		i.setAction(Intent.ACTION_SEND);
                    		i.setType("text/plain");
                    		i.putExtra(Intent.EXTRA_TEXT, Url);
                    		// The chooser lets the user pick any app that accepts plain text,
                    		// titled with the same share label.
                    		context.startActivity(Intent.createChooser(i, context.getString(R.string.share_fav)));
                        	
                            break;
                        
                        case OPEN_FAV:
                        	
                        	openURL(id);
                        	
                            break;
                        
                        case DELETE_FAV:
                            
                            // Deleting asks for a second confirmation; Cancel has no listener and
                            // only dismisses the dialog.
                            AlertDialog dialogDeleteLink = new AlertDialog.Builder(
                                    getSherlockActivity())
                                    .setMessage(R.string.message_delete_fav)
                                    .setPositiveButton(
                                            R.string.dialog_delete_fav,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int whichButton) {
                                                    
                                                    DataHelper helper = new DataHelper(
                                                    		getSherlockActivity());
                                    				helper.open();

                                                    // deleteFavorite is true only if at least one row
                                                    // was removed.
                                                    if (helper.deleteFavorite(id)) {
                                                        mHelper.customToast(
                                                                getString(R.string.message_fav_deleted),
                                                                mHelper.TOAST_LONG,
                                                                mHelper.GRAV_CENTER);
                                                        // Requerying the shared list cursor makes the
                                                        // deleted row disappear; on failure nothing changed,
                                                        // so no requery is needed.
                                                        cur.requery();
                                                    } else {
                                                        mHelper.customToast(
                                                                getString(R.string.message_fav_not_deleted),
                                                                mHelper.TOAST_LONG,
                                                                mHelper.GRAV_CENTER);
                                                    }

                                                    // The helper is closed on both branches.
                                                    helper.close();
                                                }
                                            }).setNegativeButton(
                                            R.string.dialog_cancel, null)
                                    .create();
                            dialogDeleteLink.show();
                            
                            break;
                            
                        default:
                        	break;
                        }
                    }
                    
        		});
        builder.show();
               
		// Returning true consumes the long press, so onItemClick is not also fired for it.
		return true;		
	}
	
	//Open URL
    private void openURL(long id){
    	
    	Context con = getSherlockActivity();
    	
    	DataHelper db = new DataHelper(con);
		db.open();
    	Cursor c = db.getFavorite(id);
    	db.close();
    	
    	// The URL is taken from column 2 of the row cursor (_id, title, url) and passed in the url
    	// extra.
    	Intent i = new Intent(con, GKRM.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("url", Uri.parse(c.getString(2)).toString());
		c.close();
		con.startActivity(i);
    	
    }

	/**
	 * Binds rows by hand: getView inflates links_layout, caches its two views in a ViewHolder tag
	 * and fills them from the cursor at the requested position. The layout id 0 given to the base
	 * class is not used by getView.
	 */
	private static class EfficientAdapter extends SimpleCursorAdapter {
		
		private Cursor c;
		private Context context;
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.c = c;
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;

			// convertView is null the first time a row is built; recycled rows reuse the holder
			// stored in their tag and skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.links_layout, null);
				holder = new ViewHolder();
				holder.link_id = (CheckBox) convertView
						.findViewById(R.id.link_id);
				holder.link_title = (TextView) convertView
						.findViewById(R.id.link_title);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Move cursor into place
			c.moveToPosition(position);

			// Extract properties from cursor
			String link_id = c.getString(c.getColumnIndex("_id"));
			// Columns are looked up by name, so their order in the query does not matter here.
			String link_title = c.getString(c.getColumnIndex("title"));

			// Populate views with extracted properties
			holder.link_id.setText(link_id);
			// The row's _id string is kept as the CheckBox tag as well as its text.
			holder.link_id.setTag(link_id);
			
			holder.link_title.setText(link_title);

			return convertView;
		}

		static class ViewHolder {
			CheckBox link_id;
			TextView link_title;
		}
	}

}
