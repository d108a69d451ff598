/*
 * Serves one SQLite table of apps through a ContentProvider, accepting only the table's own URI.
 * Every call first passes checkUri, then runs the matching SQLiteDatabase call, and each write
 * notifies the URI so cursors returned by query learn of the change. Because the package column is
 * UNIQUE and inserts use CONFLICT_REPLACE, inserting a package already listed removes the old row
 * and adds a new one with a fresh _ID.
 */
package com.dalvefen.sg.partner.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The App World's table of apps that the phone's app stores have fetched for the glasses
 * (ProviderContracts.Application), kept in SQLite. A row inserted for a package that is already
 * there replaces it.
 */
public class ApplicationProvider extends ContentProvider {

	private static final int APPLICATIONS = 1;
	/**
	 * Maps only the table path under the authority to APPLICATIONS; anything else, such as the
	 * table path with a row id appended, gets NO_MATCH.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(ProviderContracts.AUTHORITY, ProviderContracts.Application.APPLICATION_TABLE, APPLICATIONS);
	}

	private SQLiteOpenHelper dbHelper;

	@Override
	public boolean onCreate() {
		// Creating the helper does not open the file; it is opened, and the first time created, on
		// the first getReadableDatabase or getWritableDatabase call.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		checkUri(uri);
		// A directory type, since checkUri admits no single-row URI.
		return "vnd.android.cursor.dir/vnd." + ProviderContracts.AUTHORITY + "."
				+ ProviderContracts.Application.APPLICATION_TABLE;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		checkUri(uri);
		Cursor cursor = dbHelper.getReadableDatabase().query(ProviderContracts.Application.APPLICATION_TABLE,
				projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the URI that every write notifies, so whoever holds the cursor is
		// told to reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkUri(uri);
		// insertWithOnConflict gives -1 when no row was written, and that value then ends the
		// returned URI.
		long id = dbHelper.getWritableDatabase().insertWithOnConflict(ProviderContracts.Application.APPLICATION_TABLE,
				null, values, SQLiteDatabase.CONFLICT_REPLACE);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		checkUri(uri);
		int count = dbHelper.getWritableDatabase().update(ProviderContracts.Application.APPLICATION_TABLE, values,
				selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkUri(uri);
		// A null selection matches, and so deletes, every row.
		int count = dbHelper.getWritableDatabase().delete(ProviderContracts.Application.APPLICATION_TABLE, selection,
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static void checkUri(Uri uri) {
		if (uriMatcher.match(uri) != APPLICATIONS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// The version number passed here is what decides whether onUpgrade runs when the file
			// is opened.
			super(context, "dalvefen_sg_apps.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The version code is stored as TEXT, so sorting or comparing it in SQL is by string;
			// AppWorldManager parses it as an int instead.
			db.execSQL("CREATE TABLE " + ProviderContracts.Application.APPLICATION_TABLE + " ("
					+ ProviderContracts.Application._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ ProviderContracts.Application.COL_APPS_NAME + " TEXT, "
					+ ProviderContracts.Application.COL_APPS_PACKAGE + " TEXT UNIQUE, "
					+ ProviderContracts.Application.COL_VERSION_CODE + " TEXT, "
					+ ProviderContracts.Application.COL_VERSION_NAME + " TEXT, "
					+ ProviderContracts.Application.COL_APPS_DESC + " TEXT, "
					+ ProviderContracts.Application.COL_APPS_PUBLISHER_NAME + " TEXT, "
					+ ProviderContracts.Application.COL_STORE_PACKAGE_NAME + " TEXT, "
					+ ProviderContracts.Application.COL_APPS_TIMESTAMP + " TEXT, "
					+ ProviderContracts.Application.COL_APPS_MD5 + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
