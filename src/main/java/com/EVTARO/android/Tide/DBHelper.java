/*
 * Gives one shared SQLiteOpenHelper for the app's database; on first open, onCreate runs the five
 * table statements from dbTables, and onUpgrade does nothing.
 */
package com.EVTARO.android.Tide;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database at Global.dbFileName and creates the tables of dbTables.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static DBHelper instance = null;

	public DBHelper(Context context) {
		// Version 1 and the default cursor factory; raising the version would reach the empty
		// onUpgrade.
		super(context, Global.dbFileName, null, 1);
	}

	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) instance = new DBHelper(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(dbTables.tblTideStationHeader);
		db.execSQL(dbTables.tblTideRecord);
		db.execSQL(dbTables.tblStationRef);
		db.execSQL(dbTables.tblConstituents);
		db.execSQL(dbTables.tblTags);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
