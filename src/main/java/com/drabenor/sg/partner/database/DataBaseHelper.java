/*
 * Defines the app's four tables and wraps insert, query, delete and update over the shared handle
 * from DataBaseConfig. Tables are created in the constructor with CREATE TABLE IF NOT EXISTS, so
 * building the helper again does no harm, while onCreate only logs. The CRUD methods go through
 * DataBaseConfig.getdb() rather than the connection that SQLiteOpenHelper manages.
 */
package com.drabenor.sg.partner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {

	private static String TAG = "db";
	
	public static final String DATABASE_NAME = "myglass.db";
	public static final int DATABASE_VERSION = 1;
	
	public static final String TABLE_CONTACT = "contact";
	public static final String TABLE_SMS = "smsinfo";
	public static final String TABLE_DEVICE = "device";
	public static final String TABLE_USER = "userinfo";

	
	
	
	
	public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		// The name, factory and version arguments are ignored; the fixed DATABASE_NAME and
		// DATABASE_VERSION are always passed instead.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// tables are created on the shared database handle from DataBaseConfig
		createTables(DataBaseConfig.getdb());

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "DataBaseHelper onCreate");
	}

	
	
	private void createTables(SQLiteDatabase db){		
		// DataBaseUtil reads and writes these column names as literal strings, and phones holds
		// JSON array text.
		db.execSQL("CREATE TABLE IF NOT EXISTS contact (contactid varchar PRIMARY KEY,"
				+ "creation_time INTEGER,modified_time INTEGER,default_phone varchar,contact_name varchar,"
				+ "phones varchar,contact_type varchar,default_headurl varchar)");
		
		// The flag columns default to 0; clearing contacts later deletes only the rows whose
		// issync is 1.
		db.execSQL("CREATE TABLE IF NOT EXISTS smsinfo (_id varchar PRIMARY KEY,"
				+ "creation_time INTEGER,contactid varchar,phoneNumber varchar,status integer,"
				+ "content varchar,isread integer DEFAULT 0,isdelete integer DEFAULT 0,"
				+ "iscollection integer DEFAULT 0,issync integer DEFAULT 0)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS device (SerialNo varchar PRIMARY KEY,Model varchar,"
				+ "BindingState varchar)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS userinfo (userid varchar PRIMARY KEY,loginname varchar,"
				+ "pwd varchar,token varchar,accesstoken varchar,mutabletoken varchar)");					
	}
	
	
	private void dropContactTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT);				
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onDowngrade");
		dropContactTable(db);
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade");
		// Only the contact table is dropped, so the other tables keep their rows and IF NOT EXISTS
		// skips them.
		dropContactTable(db);
		createTables(db);
	}	

	
	public long insertItem(String table, ContentValues cv) {
		long result = 0;
		try {
			// SQLiteDatabase.insert returns -1 for a failed insert instead of throwing, and the
			// catch below also maps a thrown exception to -1; otherwise the result is the new row
			// id.
			result = DataBaseConfig.getdb().insert(table, null, cv);
			Log.i(TAG, "insert contact result is :" + result);
		} catch (Exception e) {
			result = -1;
		}

		return result;
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		// Stays null when the query throws, so callers must check for null before using the
		// cursor.
		Cursor mCursor = null;
		try {
			mCursor = DataBaseConfig.getdb().query(table, columns,
					selection, selectionArgs, groupBy, having, orderBy, limit);
		} catch (Exception e) {
		}

		return mCursor;
	}

	public long delete(String table, String whereClause, String[] whereArgs) {
		long result = 0;
		// Unlike insert and query, failures here reach the caller; the result is the number of
		// rows deleted.
		result = DataBaseConfig.getdb().delete(table, whereClause, whereArgs);
		Log.i(TAG, "delete contact :" + result);
		return result;
	}

	public long update(String table, ContentValues cv, String where,
			String[] whereArg) {
		return DataBaseConfig.getdb().update(table, cv, where, whereArg);
	}

	

}
