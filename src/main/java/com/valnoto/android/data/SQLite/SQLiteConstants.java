/*
 * Names the SQLite database, its schema version, and the tables and columns for geofences and
 * queued messages. SQLiteHelper builds its create-table statements from these strings, so renaming
 * one changes the schema.
 */
package com.valnoto.android.data.SQLite;

/**
 * 
 * Class<b>:</b> SQLiteConstants<br>
 * Description<b>:</b> list of constants, names of the table and columns
 * 
 */
public class SQLiteConstants {

	public static final String DATABASE = "valnoTo";
	/**
	 * Raising this makes SQLiteHelper.onUpgrade drop both tables and recreate them, losing every
	 * stored row.
	 */
	public static final int DATABASE_VERSION = 1;
	
	
	/* Table geofences */
	public static final String TABLE_GEO = "geofences";
	public static final String GEO_ID = "_id";
	public static final String GEO_LATITUDE = "latitude";
	public static final String GEO_LONGITUDE = "longitude";
	public static final String GEO_RADIUS = "radius";
	public static final String GEO_INSIDE = "inside";
	
	/* Table Queue */
	public static final String TABLE_QUEUE = "messageQueue";
	public static final String QUEUE_ID = "_id";
	public static final String QUEUE_MESSAGE_DATA = "messageData";
	public static final String QUEUE_MESSAGE_TYPE = "messageType";
	public static final String QUEUE_TIMESTAMP = "timestamp";
}
