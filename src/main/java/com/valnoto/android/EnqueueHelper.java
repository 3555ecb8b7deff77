package com.valnoto.android;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.valnoto.android.data.preferences.PrefsManager;
import com.valnoto.android.messages.MessageCreator;
import com.valnoto.android.messages.MessageQueue;
import com.valnoto.android.messages.MessageType;

/**
 * A class that handles all operations related to storing messages in
 * the queue
 */
public class EnqueueHelper {
    
	private static final String TAG = "EnqueueHelper";
	/**
	 * Access to shared preferences
	 */
	private PrefsManager prefs;

	/**
	 * Queue object manager
	 */
	private MessageQueue messageQueue;

	/**
	 * Custom application context
	 */
	private Context ctx;

	/**
	 * Construct of class, initializing some properties
	 * @param ctx - Component application context
	 */
	public EnqueueHelper(Context ctx) {
		this.ctx = ctx;
		messageQueue = MessageQueue.getInstance(ctx);
    	prefs = PrefsManager.getInstance(ctx);
	}

	/**
	 * Queue a device_registration message with details 
	 * of the device that may have changed
	 */
	public void enqueueDeviceRegistration() {
		// Ringer mode maps to sound on only for RINGER_MODE_NORMAL; silent, vibrate and any
		// unknown mode count as no sound.
		boolean sound = true;
		boolean location = prefs.getBoolean("LOCATION_ENABLED");

	    String username = prefs.getString("USERNAME");
	    String deviceVersion = Utils.getDeviceVersion();
	    String bundleVersion = Utils.getBundleVersion(ctx);
	    // Ckeck if device is in silence or sound mode
	    AudioManager am =(AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
	    switch (am.getRingerMode()){
	        case AudioManager.RINGER_MODE_SILENT:
	        	sound = false;
	            break;
	        case AudioManager.RINGER_MODE_VIBRATE:
	        	sound = false;
	            break;
	        case AudioManager.RINGER_MODE_NORMAL:
	        	sound = true;
	            break;
	        default:
	        	sound = false;
	            break;
	    }
	    String deviceType;
	    
	    try {
		    // Find out device type, phone o tablet
		    double inchesScreen = Utils.getInchesScreen(ctx);
		    // A diagonal under 6.7 inches is classed as a phone and anything larger as a tablet.
		    if( inchesScreen < 6.7){
		        //phone
		        deviceType = Build.BRAND + " phone";
		    } else {
		        //tablet
		        deviceType = Build.BRAND + " tablet";
		    }
	    } catch (Exception e) {
	        // getInchesScreen casts the context to Activity, so any failure, such as a
	        // non-Activity context, falls back to "phone".
	        deviceType = Build.BRAND + " phone";
	    }
	    
	    String deviceLanguaje = Utils.getLanguage(ctx);
	    String deviceCountry = Utils.getCountry(ctx);
	    String deviceName = deviceType;
	    String zone = Utils.getTimezone();
	    // Five fixed zeros are followed by notifications, sound and location bits, giving eight
	    // characters, e.g. "00000101" for notifications on, sound off, location on.
	    String flags = "00000";
	    boolean notificationsEnabled = prefs.getBoolean("NOTIFICATIONS_ENABLED");
	    flags += (notificationsEnabled) ? "1" : "0";
	    flags += (sound) ? "1" : "0"; 
	    flags += (location) ? "1" : "0"; 
	    // The device name is sent with the same value as the device type.
	    messageQueue.add(MessageCreator.createMessagePending(MessageType.DEVICE_REGISTRATION, flags, deviceType,
	    deviceVersion, ValnoToParent.SDK_VERSION, bundleVersion, deviceLanguaje, deviceCountry, deviceName, zone, username, MessageCreator.getTimestamp()));

	}

	/**
	 * Get the time in app and queue a 'time_in_app' message
	 */
	public void enqueueTimeInApp() {
		long timeInApp = prefs.getLong("TIME_IN_APP");
	    // The stored time is in milliseconds and is sent as whole seconds, truncated; e.g. 12999
	    // becomes "12".
	    String timeInAppSeconds =  String.valueOf(timeInApp / 1000);
	    
	    String notificationId = prefs.getString("NOTIFICATION_ID");
	    // A pending notification id is attached once and then cleared, so later time_in_app
	    // messages go out without it.
	    if (!notificationId.isEmpty()) {
    		log("Adding to queue timeInApp with value: " + timeInAppSeconds + " and id: " + notificationId);
	        messageQueue.add(MessageCreator.createMessagePending(MessageType.TIME_IN_APP, timeInAppSeconds, notificationId, MessageCreator.getTimestamp()));
	        // Clean prefs
	        prefs.put("NOTIFICATION_ID", "");
	        prefs.apply();
	    } else {
    		log("Adding to queue timeInApp with value: " + timeInAppSeconds + " without id");
	    	// With no notification id the message still carries an empty id field.
	    	messageQueue.add(MessageCreator.createMessagePending(MessageType.TIME_IN_APP, timeInAppSeconds, "", MessageCreator.getTimestamp()));
	    }
	}

	/**
	 * Showing text if log is enabled or not
	 * @param theMessage
	 */
	private void log(String theMessage){
		if (prefs.getBoolean("LOG"))
			Log.d(TAG, theMessage);
	}

}
