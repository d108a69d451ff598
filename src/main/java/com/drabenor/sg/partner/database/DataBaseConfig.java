/*
 * Keeps one shared database handle and one helper in static fields, each created on first request
 * and then reused. The constructor must run first because it stores the Context that both creators
 * dereference.
 */
package com.drabenor.sg.partner.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DataBaseConfig {

	public static DataBaseHelper dbhelper = null;
	private static Context context;
	public static SQLiteDatabase db = null;

	
	public DataBaseConfig(Context context) {
		DataBaseConfig.context = context;
		createDB();
		createHelper();
	}
	
	public static void createDB(){
		if (db == null) {
			// The database file is opened directly by name, apart from the helper's own
			// connection.
			db = context.openOrCreateDatabase("myglass.db", Context.MODE_PRIVATE, null);
		}
	}

	public static void createHelper(){
		if(dbhelper == null){
			dbhelper = new DataBaseHelper(context, null, null, 1);
		}
	}
	
	public  static DataBaseHelper getDbhelper(){
		createHelper();
		return dbhelper;
	}
	
	public  static SQLiteDatabase getdb(){
		createDB();
		return db;
	}
	
}
