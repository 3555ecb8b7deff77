/*
 * In onCreate the service registers itself with the network provider for at most one update a
 * minute (60000 ms) or per 50 m moved, and it unregisters in onDestroy. Each onLocationChanged
 * first queues a LOCATION_UPDATE with latitude, longitude and timestamp. Only when
 * GEOFENCING_ENABLED is set does it then hand the location and the shared MessageQueue to
 * GeofencesManager, either for a download or for a check against the stored list. Preferences and
 * the queue are app-wide singletons, so other parts of the SDK see the same flags.
 */
package com.valnoto.android.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.valnoto.android.data.preferences.PrefsConstants;
import com.valnoto.android.data.preferences.PrefsManager;
import com.valnoto.android.geofences.GeofencesManager;
import com.valnoto.android.messages.MessageCreator;
import com.valnoto.android.messages.MessageQueue;
import com.valnoto.android.messages.MessageType;

/**
 * Queues each location the device reports and, with geofencing enabled, checks it against the
 * geofences, downloading them first when none are stored or a new list is due.
 */
public class LocationService extends Service implements LocationListener {

	private static final String TAG = "LocationService";
	private static final long MIN_TIME_BETWEEN_UPDATES = 1000 * 60; // in milliseconds
	private static final float MIN_DISTANCE_BETWEEN_UPDATES = 50; // in meters

	private LocationManager locationManager;
	private PrefsManager prefs;
	private MessageQueue messageQueue;
	private GeofencesManager geofencesManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything is logged, because log reads the LOG preference through it.
		prefs = PrefsManager.getInstance(this);
		messageQueue = MessageQueue.getInstance(this);
		geofencesManager = new GeofencesManager(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A refused or missing provider is only logged; the service stays created but gets no
		// locations.
		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					MIN_TIME_BETWEEN_UPDATES, MIN_DISTANCE_BETWEEN_UPDATES, this);
			log("LocationService started");
		} catch (SecurityException e) {
			log("No permission to get locations: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			log("No network location provider: " + e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		// Without this the location manager would go on calling a destroyed service.
		locationManager.removeUpdates(this);
		log("LocationService stopped");
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		messageQueue.add(MessageCreator.createMessagePending(MessageType.LOCATION_UPDATE,
				String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
				MessageCreator.getTimestamp()));

		if (prefs.getBoolean(PrefsConstants.GEOFENCING_ENABLED)) {
			// A silent push or a failed download asks for a new list; so does a device that has none yet
			if (prefs.getBoolean(PrefsConstants.GEOFENCES_NEED_TO_UPDATE) || prefs.getString(PrefsConstants.GEOFENCES_HASH).isEmpty()) {
				// The flag is cleared before the download starts, so one location starts one
				// download; while the hash stays empty, each later location starts another.
				prefs.put(PrefsConstants.GEOFENCES_NEED_TO_UPDATE, false);
				prefs.apply();
				geofencesManager.downloadGeofencesFromServer(location, messageQueue);
			} else {
				geofencesManager.update(location, messageQueue);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void log(String theMessage) {
		if (prefs.getBoolean(PrefsConstants.LOG)) {
			Log.d(TAG, theMessage);
		}
	}
}
