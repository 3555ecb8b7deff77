package com.valnoto.android.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * Class<b>:</b> PrefsMigration<br>
 * Description<b>:</b> it's called when the PrefsManager is created, it checks if the stored
 * preferences have to be updated, if need it, it takes care to do it
 * 
 */
public class PrefsMigration {

	// name of the old preferences file that stored the registration id
	private static final String PREFS_NAME_OLD_REG_ID = "com.google.android.gcm";
	/**
	 * Bump this when stored keys change; needToUpdate treats files with no version as version 1.
	 */
	private static final int PREFERENCES_VERSION = 2;
	
	/**
	 * check if it has to update and if it needs makes the migration
	 * @param context Context use to access the old reg id file
	 * @param prefsManager PrefsManager used by the library
	 */
	public static void migrate(Context context, PrefsManager prefsManager) {
		if (needToUpdate(prefsManager)){
			update(prefsManager, context);
		}
	}
	
	/**
	 * It check that the current stored value for if current preferences is lower of the
	 * value of that declare the current library
	 * @param prefsManager PrefsManager used by the library
	 * @return true if preferences have to be updated
	 */
	private static boolean needToUpdate(PrefsManager prefsManager) {
		// A fresh install has no stored version, so it also reads as 1 and migration runs once.
		int oldVersion = prefsManager.getInt(PrefsConstants.PREFERENCES_VERSION, 1);
		
		if (oldVersion < PREFERENCES_VERSION) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * It updates the preferences for current one and do the necessary changes
	 * to use it in the current version of library
	 * @param prefsManager PrefsManager used by the library
	 * @param context Context use to access the old reg id file
	 */
	private static void update(PrefsManager prefsManager, Context context) {
		// getting the old preference manager and the variable name in wich
		// we stored the regId (key value for regId was "regId")
		SharedPreferences preferencesOld = context.getSharedPreferences(PREFS_NAME_OLD_REG_ID, Context.MODE_PRIVATE);
		
		// trying to get the regId from the newPrefsManager, before trying with the old one
		String regId = prefsManager.getString(PrefsConstants.REGISTRATION_ID, "");
		
		// A regId already in the new file takes priority; the old GCM file is consulted only when
		// it is empty.
		if (regId.isEmpty()) {
			regId = preferencesOld.getString(PrefsConstants.REGISTRATION_ID, "");
		}
		// The version is written even when no regId was found, so migration is not retried; an
		// empty regId is then stored.
		prefsManager.put(PrefsConstants.PREFERENCES_VERSION, PREFERENCES_VERSION);
		prefsManager.put(PrefsConstants.REGISTRATION_ID, regId);
		prefsManager.commit();
	}
}
