package com.valnoto.android.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Process-wide wrapper over one preferences file with a single shared editor; writes are pending
 * until commit or apply.
 */
public class PrefsManager {

	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	private static final String PREFS_NAME = "ElementPreferences";
	private static PrefsManager instance;
	private Context ctx;
	private boolean canUseApply;
	
	/**
	 * Not synchronized, so two threads calling this first at once can each build an instance and
	 * run migration twice.
	 */
	public static PrefsManager getInstance(Context context){
		if(instance == null) {
			instance = new PrefsManager(context);
		}
		return instance;
	}
	
	private PrefsManager(Context context){
		// Keeps the application context so the singleton does not hold on to an activity or
		// service.
		ctx = context.getApplicationContext();
		prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// apply() only exists from API level 9; below that commit() is the fallback.
		canUseApply = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);
		// Migration runs inside construction, so it reads and writes through this instance before
		// getInstance returns it.
		PrefsMigration.migrate(ctx, this);
	}
	
	/**
	 * 
	 * @param key The key
	 * @param defValue The default value
	 * @return The value. If there was no match it returns the default value
	 */
	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	/**
	 * 
	 * @param key The wanted value
	 * @return The value or false if there is no match
	 */
	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}
	
	/**
	 * 
	 * @param key The key
	 * @param defValue The default value
	 * @return The value. If there was no match it returns the default value
	 */
	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}
	
	/**
	 * 
	 * @param key The wanted value
	 * @return The value or Integer.MIN_VALUE if there is no match
	 */
	public int getInt(String key) {
		// Integer.MIN_VALUE is the "missing" marker, so that value cannot be told apart from an
		// absent key.
		return prefs.getInt(key, Integer.MIN_VALUE);
	}
	
	/**
	 * 
	 * @param key The key
	 * @param defValue The default value
	 * @return The value. If there was no match it returns the default value
	 */
	public long getLong(String key, long defValue){
		 return prefs.getLong(key, defValue);
	}
	/**
	 * 
	 * @param key The key
	 * @return the value. If there was no match it returns Long.MIN_VALUE
	 */
	public long getLong(String key){
		return prefs.getLong(key, Long.MIN_VALUE);
	}
	
	
	/**
	 * 
	 * @param key The wanted value
	 * @param defValue The default value
	 * @return The value. If there was no match it returns the default value
	 */
	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}
	
	/**
	 * 
	 * @param key The wanted value
	 * @return The value or a empty String if there is no match
	 */
	public String getString(String key) {
		// An empty string is returned for both a missing key and a stored empty value.
		return prefs.getString(key, "");
	}

	/**
	 * 
	 * @param key The key
	 * @param value The boolean value to insert
	 */
	public void put(String key, boolean value) {
		// Put, remove and clear all write to the shared editor, so pending changes from any caller
		// are flushed by the next commit or apply.
		prefsEditor.putBoolean(key, value);
	}
		
	/**
	 * 
	 * @param key The key
	 * @param value The int value to insert
	 */
	public void put(String key, int value) {
		prefsEditor.putInt(key, value);
	} 
	
	/**
	 * 
	 * @param key The key
	 * @param value The long value to insert
	 */
	public void put(String key, long value){
		prefsEditor.putLong(key, value);
	}
		
	/**
	 * 
	 * @param key The key
	 * @param value The String value to insert
	 */
	public void put(String key, String value) {
		prefsEditor.putString(key, value);
	} 
		
	/**
	 * 
	 * @param key The key of the deleted value
	 */
	public void remove(String key) {
		prefsEditor.remove(key);
	} 
	
	/**
	 * Delete all inserted values
	 */
	public void clear() {
		prefsEditor.clear();
	}
	
	/**
	 * Insert all delete and post all new values in the file
	 */
	public void commit() {
		// Writes synchronously and blocks the caller; the success result is ignored.
		prefsEditor.commit();
	}
	
	
	/**
	 * On compatible api uses apply, if api allow it.
	 * On non compatible calls the commit method to the editor
	 */
	public void apply() {
		if (canUseApply) {
			// Applies to memory at once and writes to disk in the background.
			prefsEditor.apply();	
		} else {
			prefsEditor.commit();
		}
	}	
}
