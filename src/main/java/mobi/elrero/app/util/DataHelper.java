/*
 * Stores favorites in a single SQLite table, each with an auto-increment _id and a title and URL
 * that must not be null, and wraps insert, delete, update and lookups on it. Every query method
 * uses the db field that open() assigns, so a caller must construct it with a Context, call open()
 * before any query, and call close() when done. Lookups by id return a cursor already on its first
 * row. The two count methods close their own cursors and return only how many rows matched.
 */
package mobi.elrero.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataHelper {
	
	private static final String TAG = "DataHelper";

	public static final String FAVORITES_DATABASE_TABLE = "favorite";
	
	public static final String FAVORITES_ROWID = "_id";
	
	public static final String FAVORITES_TITLE = "title";
	
	public static final String FAVORITES_URL = "url";

	private static final String DATABASE_NAME = "favorites.db";
	/**
	 * onUpgrade runs when this is raised above the version stored on the device.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String FAVORITES_DATABASE_CREATE = "CREATE TABLE "
			+ FAVORITES_DATABASE_TABLE
			+ " ("
			+ FAVORITES_ROWID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ FAVORITES_TITLE + " TEXT NOT NULL, "
			+ FAVORITES_URL + " TEXT NOT NULL);";

	private final Context context;

	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	public DataHelper(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(FAVORITES_DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}

	public DataHelper open() throws SQLException {
		// The first call creates favorites.db and the table through DatabaseHelper.onCreate;
		// returning this lets calls be chained.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		DBHelper.close();
	}

	public long insertFavorite(String title,
			String url) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(FAVORITES_TITLE, title);
		initialValues.put(FAVORITES_URL, url);
		// Returns the new row id, or -1 if the insert fails.
		return db.insert(FAVORITES_DATABASE_TABLE, null, initialValues);
	}

	public boolean deleteFavorite(long rowId) {
		// rowId is a long, so the WHERE clause is simply _id=<number>; the result is true when at
		// least one row was removed.
		return db.delete(FAVORITES_DATABASE_TABLE,
				FAVORITES_ROWID + "=" + rowId, null) > 0;
	}

	public Cursor getAllFavorites(String sortOrder, String scope) {

		// For example, sortOrder ASC gives ORDER BY title ASC; scope is passed as the WHERE clause
		// as it stands, and null selects all rows.
		String scopeString = null; // no ordering unless a sort order is given
		if (sortOrder != null) {
			scopeString = FAVORITES_TITLE + " " + sortOrder;
		}

		return db.query(FAVORITES_DATABASE_TABLE, new String[] {
				FAVORITES_ROWID, FAVORITES_TITLE, FAVORITES_URL}, scope, null, null, null,
				scopeString);
	}

	public Cursor getFavorite(long rowId) throws SQLException {
		Cursor mCursor =
				db.query(true, FAVORITES_DATABASE_TABLE, new String[] {
				FAVORITES_ROWID, FAVORITES_TITLE, 
				FAVORITES_URL}, FAVORITES_ROWID + "=" + rowId, null,
						null, null, null, null);
		if (mCursor != null) {
			// With no match the cursor is empty and moveToFirst leaves it without a current row.
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public int getFavoriteByTitleUrl(String title, String url) throws SQLException {
		Cursor mCursor = 
				db.rawQuery("SELECT * FROM " + FAVORITES_DATABASE_TABLE
						+ " WHERE " + FAVORITES_TITLE + "=? AND "+FAVORITES_URL+"=?", new String[] { title, url });

	    int count = mCursor.getCount();
	    mCursor.close();
	    return count;
	}
	
	public int getFavoriteByUrl(String url) throws SQLException {
		Cursor mCursor = 
				db.rawQuery("SELECT * FROM " + FAVORITES_DATABASE_TABLE
						+ " WHERE "+FAVORITES_URL+"=?", new String[] { url });
		
	    int count = mCursor.getCount();
	    mCursor.close();
	    return count;
	}

	public boolean updateFavorite(long rowId, String title, String url) {
		ContentValues args = new ContentValues();
		args.put(FAVORITES_TITLE, title);
		args.put(FAVORITES_URL, url);
		// Returns true when at least one row changed.
		return db.update(FAVORITES_DATABASE_TABLE, args, FAVORITES_ROWID + "="
				+ rowId, null) > 0;
	}
}
