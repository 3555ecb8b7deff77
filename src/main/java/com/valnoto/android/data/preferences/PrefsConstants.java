/*
 * Keys under which the library keeps its settings and state in the preferences file handled by
 * PrefsManager. PrefsMigration compares the stored PREFERENCES_VERSION to decide whether to
 * migrate. GCMIntentService and the notification receiver share the notification id, session and
 * geofence keys to pass state between pushes and taps.
 */
package com.valnoto.android.data.preferences;

public class PrefsConstants {

	// used for preferences migration
	public static final String PREFERENCES_VERSION = "PREFERENCES_VERSION";
 
	public static final String UDID = "UDID";
	/**
	 * PrefsMigration also reads this same key from the older preferences file, so changing its
	 * value stops an existing registration id from being carried over.
	 */
	public static final String REGISTRATION_ID = "regId";
	public static final String USERNAME = "USERNAME";
	
	// this key contains the id of the last notification
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	// this key contains the id of the previous notification
	public static final String PREVIUS_NOTIFICATION_ID = "PREVIUS_NOTIFICATION_ID";
	
	public static final String NOTIFICATIONS_ENABLED = "NOTIFICATIONS_ENABLED";
	public static final String LOCATION_ENABLED = "LOCATION_ENABLED";
	public static final String GEOFENCING_ENABLED = "GEOFENCING_ENABLED";
	// indicates whether the library manages showing receive notifications
	public static final String DEFATUL_PUSH_NOTIFICATION = "DEFATUL_PUSH_NOTIFICATION";
	
	public static final String GCM_PROJECT_NUMBER = "GCM_PROJECT_NUMBER";
	public static final String APP_KEY = "APP_KEY";
	public static final String USER_KEY = "USER_KEY";
	/**
	 * PrefsManager.getBoolean returns false for an unset key, so debug logging stays off until
	 * this is stored as true.
	 */
	public static final String LOG = "LOG";
	public static final String TEST_SERVER = "TEST_SERVER";
	public static final String TIME_IN_APP = "TIME_IN_APP";
	public static final String APP_RUNNING = "APP_RUNNING";
	public static final String APP_SESSION_STATE = "APP_SESSION_STATE";
	public static final String GEOFENCES_NEED_TO_UPDATE = "GEOFENCES_NEED_TO_UPDATE";
	public static final String GEOFENCES_HASH = "GEOFENCES_HASH";
	public static final String LANGUAGE = "LANGUAGE";
	public static final String COUNTRY = "COUNTRY";
	public static final String TIMEZONE = "TIMEZONE";
	public static final String DEVICE_VERSION = "DEVICE_VERSION";
	public static final String SDK_VERSION = "SDK_VERSION";
	public static final String BUNDLE_VERSION = "BUNDLE_VERSION";
}
