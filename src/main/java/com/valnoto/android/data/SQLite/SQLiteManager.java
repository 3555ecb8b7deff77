package com.valnoto.android.data.SQLite;

import android.database.sqlite.SQLiteDatabase;

/**
 * 
 * Class<b>:</b> SQLiteManager<br>
 * Description<b>:</b> one database shared by every thread; it is opened on the first
 * openDatabase and closed when the last opener calls closeDatabase
 * 
 */
public class SQLiteManager {

	private static SQLiteManager instance;
	private final SQLiteHelper dbHelper;
	private SQLiteDatabase database;
	private int openCounter = 0;

	private SQLiteManager(SQLiteHelper helper) {
		dbHelper = helper;
	}

	/**
	 * Only the first helper is kept; later calls leave the shared instance as it is.
	 */
	public static synchronized void initializeInstance(SQLiteHelper helper) {
		if (instance == null) {
			instance = new SQLiteManager(helper);
		}
	}

	public static synchronized SQLiteManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(SQLiteManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		openCounter++;
		// Only the first opener gets a new connection; later openers share it.
		if (openCounter == 1) {
			database = dbHelper.getWritableDatabase();
		}
		return database;
	}

	public synchronized void closeDatabase() {
		// Each openDatabase needs exactly one closeDatabase; the connection closes only when the
		// count is back at zero.
		openCounter--;
		if (openCounter == 0) {
			// The next openDatabase brings the count to 1 and opens a new connection.
			database.close();
		}
	}
}
