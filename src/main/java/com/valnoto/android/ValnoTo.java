package com.valnoto.android;

import android.app.Activity;

import java.util.Calendar;

/**
 * Static entry point of the SDK. Every call below goes through a single ValnoToChild created
 * by init.
 */
public final class ValnoTo {

	/**
	 * Stays null until init runs. Every method except init and isIstantiated dereferences it
	 * directly, so calling them before init throws NullPointerException.
	 */
	private static ValnoToChild valnoToInstance;

    private ValnoTo() {}

    /**
     * Initialize the SDK, call this method on onCreate of your first activity
     * @param activity android.app.Activity
     * @param gcmProjectNumber google project number (obtained from google console)
     * @param appKey application key (obtained from valnoto console)
     * @param userKey user key (settings from application partner)
     *
     */
    public static void init(Activity activity, String gcmProjectNumber, String appKey, String userKey){
        // Only the first call creates the instance; later calls are ignored, even if they pass a
        // different activity or different keys.
        if(!isIstantiated()){
            valnoToInstance = new ValnoToChild(activity, gcmProjectNumber, appKey, userKey);
        }
    }

    /**
     * Return if the SDK is initialized
     */
    public static boolean isIstantiated(){
        if(valnoToInstance != null){
            return true;
        }
        return false;
    }

    /**
     * This call notify at the SDK that the App is on foreground, in asynchronous mode.
     * Call this method on onResume of your first activity
     */
    public static void onResume(){
        // Runs the resume work on an AsyncTask, so the APP_OPEN message and the prefs writes
        // happen after this method returns.
        valnoToInstance.onResumeAsync();
    }

    /**
     * This call notify at the SDK that the App is on background, in asynchronous mode.
     * Call this method on onPause of your first activity
     */
    public static void onPause(){
        valnoToInstance.onPauseAsync();
    }

    /**
     * This call notify at the SDK that the App is on foreground, in synchronous mode.
     * Call this method on onResume of your first activity
     */
    public static void onResumeSync(){
        // Runs the resume work on the caller's thread, including the prefs commit and the queue
        // add.
        valnoToInstance.onResume();
    }

    /**
     * This call notify at the SDK that the App is on background, in synchronous mode.
     * Call this method on onPause of your first activity
     */
    public static void onPauseSync(){
        // Runs the pause work on the caller's thread, including the queue save and the start of
        // the lifecycle service.
        valnoToInstance.onPause();
    }

    /**
     * Adds the specified tag(channel) to the device
     * Example: addTag('tag1')
     */
    public static void addTag(String tagName){
        // Passes an empty tag id, which always passes the tag id length check in
        // ValnoToChild.addTag.
        valnoToInstance.addTag(tagName, "");
    }

    /**
     * Removes the specified tag(channel) to the device
     * Example: removeTag('tag1')
     */
    public static void removeTag(String tagName){
        valnoToInstance.removeTag(tagName);
    }

    /**
     * Remove all the tags(channels) of the device
     */
    public static void removeAllTags(){
        valnoToInstance.removeAllTags();
    }

    /**
     * Subscribe the device to the specified channel until some specified date,
     * after this date the device will be removed of this channel
     * Example: subscribeToChannelUntil('channel1', date2014/05/20)
     * @param channelName String
     * @param calendar Calendar, for example -> GregorianCalendar calendar = new GregorianCalendar(2014, 5, 20);
     */
    public static void subscribeToChannelUntil(String channelName, Calendar calendar){
        // The channel name is trimmed and must be 1 to 50 characters long. A null or past calendar
        // is logged and dropped, not thrown.
        valnoToInstance.subscribeToChannelUntil(channelName, calendar);
    }

    /**
     * Subscribe the device to the specified channel for limited time in minutes
     * Example: subscribeToChannelFor('channel2', 60);
     * @param channelName String
     * @param durationInMinutes int
     */
    public static void subscribeToChannelFor(String channelName, int durationInMinutes){
        // A duration of zero or less is logged and dropped; otherwise the end time is now plus the
        // given minutes.
        valnoToInstance.subscribeToChannelFor(channelName, durationInMinutes);
    }

    /**
     * Set an username(nickname) o the specified user
     */
    public static void setUsername(String username){
        // The username is trimmed and must be 3 to 255 characters long; otherwise it is only
        // logged as an error.
        valnoToInstance.setUsername(username);
    }

    /**
     * Disable sending of locations
     */
    public static void disableLocations(){
        valnoToInstance.disableLocations();
    }

    /**
     * Enable sending of locations
     */
    public static void enableLocations(){
        valnoToInstance.enableLocations();
    }

    /**
     * Return if locations are sending to server
     */
    public static boolean isLocationsEnabled(){
        return valnoToInstance.isLocationsEnabled();
    }


    /**
     * Disable display of notifications in the device
     * Note: This method will not unsubscribe to push notifications
     */
    public static void disableNotifications(){
        valnoToInstance.disableNotifications();
    }

    /**
     * Enable display of notifications in the device
     * Note: This method will not unsubscribe to push notifications
     */
    public static void enableNotifications(){
        valnoToInstance.enableNotifications();
    }

    /**
     * Return if notifications are enabled in the device
     */
    public static boolean isNotificationsEnabled(){
        return valnoToInstance.isNotificationsEnabled();
    }

    /**
     * Disable geofences
     */
    public static void disableGeofencing(){
        valnoToInstance.disableGeofencing();
    }

    /**
     * Enable geofences
     */
    public static void enableGeofencing(){
        valnoToInstance.enableGeofencing();
    }

    /**
     * Return if geofences are enabled
     */
    public static boolean isGeofencingEnabled(){
        return valnoToInstance.isGeofencingEnabled();
    }

    /**
     * The application show by default the notifications of type TEXT, here you can change it
     */
    public static void enableDefaultNotification(){
        valnoToInstance.enableDefaultNotification();
    }

    /**
     * The application show by default the notifications of type TEXT, here you can change it
     */
    public static void disableDefaultNotification(){
        valnoToInstance.disableDefaultNotification();
    }

    /**
     * Return if the application are showing by default the notifications of type text
     */
    public static boolean isDefaultNotificationEnabled(){
        return valnoToInstance.isDefaultNotificationEnabled();
    }

    /**
     * Returns the registration id of google play services
     */
    public static String getGoogleRegistrationId(){
        // Returns null, not an empty string, when no registration id is stored yet.
        return valnoToInstance.getGoogleRegistrationId();
    }

    /**
     * For a notification type TEXT string used to identify a notification in the device, if this notification was read
     */
    public static final String NOTIFICATION_TEXT = "text";

    /**
     * For a notification type WEB string used to identify a notification in the device, if this notification was read
     */
    public static final String NOTIFICATION_WEB = "web";
    /**
     * For a notification plain sound string used to identify a notification in the device, if this notification was read
     */
    public static final String NOTIFICATION_SOUND = "sound";


}
