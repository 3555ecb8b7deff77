/*
 * Creates and upgrades the SQLite database named in SQLiteConstants, with one table for geofences
 * and one for queued messages. Android's SQLiteOpenHelper calls onCreate when no database file
 * exists, and onUpgrade when the stored version is lower than DATABASE_VERSION. The upgrade
 * discards both tables and then calls onCreate again. Debug output is written only when the LOG
 * preference, read through the shared PrefsManager, is true.
 */
package com.valnoto.android.data.SQLite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valnoto.android.data.preferences.PrefsConstants;
import com.valnoto.android.data.preferences.PrefsManager;

/**
 * 
 * Class<b>:</b> SQLiteHelper<br>
 * Description<b>:</b> database handling
 * 
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	private static final String TAG = "MyDBHelper";
	
	private static final String CREATE_TABLE_GEO = "create table " + SQLiteConstants.TABLE_GEO + " ("
			+ SQLiteConstants.GEO_ID + " integer primary key autoincrement, "
			+ SQLiteConstants.GEO_LATITUDE + " real not null, "
			+ SQLiteConstants.GEO_LONGITUDE + " real not null, "
			+ SQLiteConstants.GEO_RADIUS + " integer not null, "
			+ SQLiteConstants.GEO_INSIDE + " integer not null);";

	private static final String CREATE_TABLE_QUEUE = "create table " + SQLiteConstants.TABLE_QUEUE + " ("
			+ SQLiteConstants.QUEUE_ID + " integer primary key autoincrement, "
			+ SQLiteConstants.QUEUE_MESSAGE_DATA + " text not null, "
			+ SQLiteConstants.QUEUE_MESSAGE_TYPE + " integer not null, "
			+ SQLiteConstants.QUEUE_TIMESTAMP + " integer not null);";
	private PrefsManager prefs;
	
	public SQLiteHelper(Context ctx) {
		super(ctx, SQLiteConstants.DATABASE, null, SQLiteConstants.DATABASE_VERSION);
		prefs = PrefsManager.getInstance(ctx);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		log("Creating all tables.");
		try { 
			db.execSQL(SQLiteHelper.CREATE_TABLE_GEO);
			db.execSQL(SQLiteHelper.CREATE_TABLE_QUEUE);
		} catch (SQLiteException e) {
			// A failing statement is only printed. If the first create fails, the second is never
			// run, yet the helper still treats the database as created.
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log("Updating from " + oldVersion + " to " + newVersion);
		db.execSQL("drop table if exists " + SQLiteConstants.TABLE_GEO);
		db.execSQL("drop table if exists " + SQLiteConstants.TABLE_QUEUE);
		// Dropping first keeps the create statements from failing on tables that already exist;
		// all geofences and pending messages are lost.
		onCreate(db);
	}

	private void log(String theMessage){
		if (prefs.getBoolean(PrefsConstants.LOG)){
			Log.d(TAG, theMessage);
		}
	}
	
}
