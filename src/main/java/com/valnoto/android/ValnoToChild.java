/*
 * Implements every call of the ValnoTo facade on top of the prefs, message queue and services
 * inherited from ValnoToParent. The constructor compares the init parameters and device settings
 * with those stored by the last run, queuing change messages before overwriting them. It then
 * applies defaults on a fresh install and picks one of four startup paths depending on whether a
 * UDID and a registration token are usable. The public setters trim and check their input, store
 * flags in prefs and queue pending messages for the server. `onResume` and `onPause`, run directly
 * or through `AsyncLifecycle`, track session time, persist the queue and start the lifecycle
 * service.
 */
package com.valnoto.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.valnoto.android.lifecycle.LifecycleService;
import com.valnoto.android.messages.MessageCreator;
import com.valnoto.android.messages.MessageType;
import com.valnoto.android.udid.OpenUDIDManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

final class ValnoToChild extends ValnoToParent {

    // LOG IDENTITY
    private static final String TAG = "ValnoToChild";

    /**
     * Started on every `onPause`, after the queue has been saved.
     */
    private Intent intentLifecycle;

    // TIME IN APP
    private long onResumeTime;
    /**
     * `actualTimeInApp` sums pause minus resume across resume/pause pairs and is reset only when a
     * new session opens. For example, resuming at 1000 ms and pausing at 4000 ms gives 3000; a
     * later resume at 5000 and pause at 6500 within the same session gives 4500.
     */
    private long onPauseTime;
    private long actualTimeInApp;

    /**
     * Runs the synchronous lifecycle method off the calling thread, and reads only the first state
     * passed to it.
     */
    class AsyncLifecycle extends AsyncTask<AsyncLifecycleState, Void, Void> {

        @Override
        protected Void doInBackground(AsyncLifecycleState... params) {
            switch(params[0]){
                case ON_PAUSE:
                    ValnoToChild.this.onPause();
                    break;
                case ON_RESUME:
                    ValnoToChild.this.onResume();
                    break;
            }
            return null;
        }
    }

    enum AsyncLifecycleState{
        ON_PAUSE, ON_RESUME
    }

    ValnoToChild(Activity activity, String senderId, String appKey, String userKey) {
        super(activity, senderId, appKey, userKey);
        prefs.put("APP_RUNNING", true);
        prefs.commit();

        intentLifecycle = new Intent(ctx, LifecycleService.class);

        // If the developer change some valnoto param, needToRegisterDeviceAgain will be true
        boolean needToRegisterDeviceAgain = valnoToParamsChanged(senderId, appKey, userKey);
        // If the user update the app, appUpdated will be true (because is an old gcm registration_id)
        boolean appUpdated = versionChanged();

        // This check must come before `storeSettings`, because it compares the previously stored
        // values with the current ones and `storeSettings` overwrites them. The same holds for
        // `valnoToParamsChanged` above, which reads the stored project number and keys.
        if(!isFreshInstall()){
            checkSettingsChanges();
        }
        storeSettings();

        // The defaults enable the default notification, notifications and locations, and leave
        // geofencing off.
        if(isFreshInstall()){
            // Set default settings to the SDK in the first install
            setDefaultPrefsValues();
        }

        // Some androids devices do not have Google Play Services, in this case the SDK do not basic functionality
        usingGooglePlayServices = Utils.checkPlayServices(ctx);

        // Index 0 holds the UDID and index 1 the token; either may already have been blanked by
        // `getUdidAndRegId`.
        String[] udid_regId = getUdidAndRegId(needToRegisterDeviceAgain, appUpdated);
        String udid = udid_regId[0];
        String regid = udid_regId[1];

        // The four branches cover every empty/non-empty combination. Without a UDID, sending
        // starts only inside the listener once OpenUDIDManager delivers a generated id, so nothing
        // is sent before the device has an id.
        if(!udid.isEmpty() && !regid.isEmpty()){
            log("UDID and TOKEN");
            // At this point the done the registration of the device against valnoto servers
            // and the SDK have all the params needed
            startSending();
        } else if(!udid.isEmpty() && regid.isEmpty()){
            log("UDID and no TOKEN");
            registerInBackground();
            startSending();
        } else if(udid.isEmpty() && !regid.isEmpty()){
            log("no UDID and TOKEN");
            OpenUDIDManager.sync(ctx, new NoUdidTokenListener());
        } else if(udid.isEmpty() && regid.isEmpty()){
            log("no UDID and no TOKEN");
            OpenUDIDManager.sync(ctx, new NoUdidNoTokenListener());
        }
    }

    /**
     * Returns at once; a new AsyncTask is created on each call because an AsyncTask instance can
     * execute only once.
     */
    public void onResumeAsync() {
        new AsyncLifecycle().execute(AsyncLifecycleState.ON_RESUME);
    }

    public void onPauseAsync() {
        new AsyncLifecycle().execute(AsyncLifecycleState.ON_PAUSE);
    }

    /**
     * `APP_RUNNING` is committed on every resume. The app open message and the reset of the time
     * counter happen only when `APP_SESSION_STATE` is false; nothing in this class sets it back to
     * false.
     */
    public void onResume() {
        prefs.put("APP_RUNNING", true);
        prefs.commit();
        onResumeTime = System.currentTimeMillis();
        boolean appWasAlreadyOpen = prefs.getBoolean("APP_SESSION_STATE");
        if(!appWasAlreadyOpen){
            prefs.put("APP_SESSION_STATE", true);
            prefs.commit();
            String notificationId = prefs.getString("NOTIFICATION_ID");
            if(notificationId.isEmpty()){
                log("Adding to queue appOpen without id");
            } else {
                log("Adding to queue appOpen with id: " + notificationId);
            }
            // The stored `NOTIFICATION_ID` is sent as is, so an empty id produces an app open
            // message without one.
            messageQueue.add(MessageCreator.createMessagePending(MessageType.APP_OPEN, notificationId, MessageCreator.getTimestamp()));
            actualTimeInApp = 0;
        }
    }

    /**
     * `APP_RUNNING` and `TIME_IN_APP` are written in the single commit below.
     */
    public void onPause() {
        prefs.put("APP_RUNNING", false);
        onPauseTime = System.currentTimeMillis();
        actualTimeInApp +=  onPauseTime -onResumeTime;
        prefs.put("TIME_IN_APP", actualTimeInApp);
        prefs.commit();

        // if the queue have pending messages, they are stored in disk before it close
        messageQueue.save();
        // The flag is cleared after unregistering so that a later pause does not unregister the
        // receiver again, which would throw `IllegalArgumentException`.
        if(isRegisteredReceiverRegIdOld){
            ctx.unregisterReceiver(handlerRegIdOldMethod);
            isRegisteredReceiverRegIdOld = false;
        }
        ctx.startService(intentLifecycle);
    }

    /**
     * A null argument becomes empty, and both values are trimmed before checking, so "  promo  "
     * is sent as "promo". The name must be 1 to 50 characters; the id may be empty but no longer
     * than 50. A rejected call only logs an error and queues nothing.
     */
    public void addTag(String tagName, String tagId) {
        tagName = tagName == null? "" : tagName.trim();
        tagId = tagId == null? "" : tagId.trim();

        if(tagName.isEmpty()){
            Log.e(TAG, "tagName: '" + tagName + "' is empty");
        } else if(tagName.length() > 50){
            Log.e(TAG, "tagName: '" + tagName + "' length must be lower than 51 characters");
        } else if(tagId.length() > 50){
            Log.e(TAG, "tagId: '" + tagId + "' length must be lower than 51 characters");

        } else {
            messageQueue.add(MessageCreator.createMessagePending(MessageType.ADD_TAG, tagName, tagId));
        }
    }

    /**
     * Uses the same name rules as `addTag`: trimmed, 1 to 50 characters, errors only logged.
     */
    public void removeTag(String tagName) {
        tagName = tagName == null? "" : tagName.trim();
        if(tagName.isEmpty()){
            Log.e(TAG, "tagName: '" + tagName + "' is empty");
        } else if(tagName.length() > 50){
            Log.e(TAG, "tagName: '" + tagName + "' length must be lower than 51 characters");
        } else {
            messageQueue.add(MessageCreator.createMessagePending(MessageType.REMOVE_TAG, tagName));
        }
    }

    public void removeAllTags() {
        messageQueue.add(MessageCreator.createMessagePending(MessageType.REMOVE_ALL_TAGS));
    }

    /**
     * The expiry is compared with the current time and then sent in whole seconds since the epoch.
     * Integer division truncates, so 1400000000500 ms becomes "1400000000".
     */
    public void subscribeToChannelUntil(String channelName, Calendar calendar) {
        channelName = channelName == null? "" : channelName.trim();
        if(channelName.isEmpty()){
            Log.e(TAG, "channelName: '" + channelName + "' is empty");
        } else if(channelName.length() > 50){
            Log.e(TAG, "channelName: '" + channelName + "' length must be lower than 51 characters");
        } else if(calendar == null){
            Log.e(TAG, "calendar: 'NULL' is null");
        } else if(calendar.before(Calendar.getInstance())){
            Log.e(TAG, "calendar: '" + Utils.getFormattedDate(calendar) + "' is the past");
        } else {
            long utcInSeg = calendar.getTimeInMillis() / 1000;
            String utcInSegInString = String.valueOf(utcInSeg);
            messageQueue.add(MessageCreator.createMessagePending(MessageType.ADD_TAG_WITH_EXPIRY, channelName.trim(), utcInSegInString));
        }

    }

    /**
     * Only the duration is checked here; the channel name is validated by
     * `subscribeToChannelUntil`. The computed calendar lies a few milliseconds ahead of the "now"
     * used in that method's past check, so it passes.
     */
    public void subscribeToChannelFor(String channelName, int durationInMinutes) {
        if(durationInMinutes <= 0){
            Log.e(TAG, "durationInMinutes: '" + durationInMinutes + "' is lower or equal to 0");
        } else {
            GregorianCalendar until = new GregorianCalendar();
            until.add(Calendar.MINUTE, durationInMinutes);
            subscribeToChannelUntil(channelName, until);
        }
    }

    /**
     * After trimming, the name must be 3 to 255 characters. It is committed to prefs before the
     * message is queued, and the geo event helper later reads it from there.
     */
    public void setUsername(String username) {
        username = username == null? "" : username.trim();
        if(username.isEmpty()){
            Log.e(TAG, "username: '" + username + "' is empty");
        } else if(username.length() < 3){
            Log.e(TAG, "username: '" + username + "' length must be higher than 2 characters");
        } else if(username.length() > 255){
            Log.e(TAG, "username: '" + username + "' length must be lower than 256 characters");
        } else {
            prefs.put("USERNAME", username);
            prefs.commit();
            messageQueue.add(MessageCreator.createMessagePending(MessageType.CHANGE_INFO, "DB_USERNAME", username, ""));
        }
    }

    /**
     * Acts only when the flag actually changes, so repeated calls neither restart the location
     * service nor log again.
     */
    public void enableLocations(){
        boolean enabled = prefs.getBoolean("LOCATION_ENABLED");
        if(!enabled){
            prefs.put("LOCATION_ENABLED", true);
            prefs.apply();
            ctx.startService(intentLocationService);
            log("Starting location service");
        }
    }

    public void disableLocations(){
        boolean enabled = prefs.getBoolean("LOCATION_ENABLED");
        if(enabled){
            ctx.stopService(intentLocationService);
            prefs.put("LOCATION_ENABLED", false);
            prefs.apply();
            log("Stopping location service");
        }
    }

    public boolean isLocationsEnabled(){
        return prefs.getBoolean("LOCATION_ENABLED");
    }


    /**
     * The server field is inverted relative to the local flag: enabling sends "0" and disabling
     * sends "1". Both toggles act only on a real change, so no duplicate message is queued.
     */
    public void enableNotifications(){
        boolean enabled = prefs.getBoolean("NOTIFICATIONS_ENABLED");
        if(!enabled){
            prefs.put("NOTIFICATIONS_ENABLED", true);
            prefs.commit();
            messageQueue.add(MessageCreator.createMessagePending(MessageType.CHANGE_INFO, "DB_PUSH_DISABLED", "0", ""));
            log("Notifications enabled");
        }
    }

    public void disableNotifications(){
        boolean enabled = prefs.getBoolean("NOTIFICATIONS_ENABLED");
        if(enabled){
            prefs.put("NOTIFICATIONS_ENABLED", false);
            prefs.commit();
            messageQueue.add(MessageCreator.createMessagePending(MessageType.CHANGE_INFO, "DB_PUSH_DISABLED", "1", ""));
            log("Notifications disabled");
        }
    }

    public boolean isNotificationsEnabled(){
        return prefs.getBoolean("NOTIFICATIONS_ENABLED");
    }


    /**
     * Geofencing and default notification toggles change only the local flag; no message is queued
     * for the server.
     */
    public void enableGeofencing(){
        boolean enabled = prefs.getBoolean("GEOFENCING_ENABLED");
        if(!enabled){
            prefs.put("GEOFENCING_ENABLED", true);
            prefs.apply();
            log("Geofencing enabled");
        }
    }

    public void disableGeofencing(){
        boolean enabled = prefs.getBoolean("GEOFENCING_ENABLED");
        if(enabled){
            prefs.put("GEOFENCING_ENABLED", false);
            prefs.apply();
            log("Geofencing disabled");
        }
    }

    public boolean isGeofencingEnabled(){
        return prefs.getBoolean("GEOFENCING_ENABLED");
    }

    public void enableDefaultNotification(){
        boolean enabled = prefs.getBoolean("DEFATUL_PUSH_NOTIFICATION");
        if(!enabled){
            prefs.put("DEFATUL_PUSH_NOTIFICATION", true);
            prefs.apply();
            log("Default notifications push enabled");
        }
    }

    public void disableDefaultNotification(){
        boolean enabled = prefs.getBoolean("DEFATUL_PUSH_NOTIFICATION");
        if(enabled){
            prefs.put("DEFATUL_PUSH_NOTIFICATION", false);
            prefs.apply();
            log("Default notifications push disabled");
        }
    }

    public boolean isDefaultNotificationEnabled(){
        return prefs.getBoolean("DEFATUL_PUSH_NOTIFICATION");
    }


    /**
     * An empty stored token is reported as null to callers.
     */
    public String getGoogleRegistrationId(){
        String tokenRegId = prefs.getString("regId");
        if(tokenRegId.isEmpty()){
            return null;
        } else {
            return tokenRegId;
        }
    }

    // return true if some ValnoTo params are changed
    private boolean valnoToParamsChanged(String senderId, String appKey, String userKey){
		// Returns true only when a previous init has stored all three values and at least one of
		// them differs now. On a first run the stored values are empty, so the result is false.
		String prev_senderId = prefs.getString("GCM_PROJECT_NUMBER");
		String prev_appKey = prefs.getString("APP_KEY");
		String prev_userKey = prefs.getString("USER_KEY");
		boolean valnoToParamsChanged = false;
		if(!prev_senderId.isEmpty() && !prev_appKey.isEmpty() && !prev_userKey.isEmpty()){
			// here is checked if some param changed
			if(!prev_senderId.equals(senderId) || !prev_appKey.equals(appKey) || !prev_userKey.equals(userKey)){
				valnoToParamsChanged = true;
			}
		}
        return valnoToParamsChanged;
    }

    // return the udid, regid to get it in the constructor
    private String[] getUdidAndRegId(boolean valnoToParamsChanged, boolean appUpdated){
        // Changed parameters clear both values, forcing a new UDID and token. An app update with
        // unchanged parameters clears only the token, which leads to the "UDID and no TOKEN" path.
        String udid = prefs.getString("UDID");
        String regid = prefs.getString("regId");

        // If some ValnoTo param is changed for the developer the device is registered again
        if(!udid.isEmpty() && !regid.isEmpty() && valnoToParamsChanged){
            log("Some params were changed, registering device again");
            udid = "";
            regid = "";
        }
        // If the app version changed, the SDK will delete the old gcm registration_id
        if(!udid.isEmpty() && !regid.isEmpty() && appUpdated){
            regid = "";
        }
        return new String[]{udid, regid};

    }

    // Identify some tags about the device, such as if the language is changed, is add to the queue
    // this message to notify this change to the server
    private void checkSettingsChanges() {
        String actualLanguage = prefs.getString("LANGUAGE");
        String actualCountry = prefs.getString("COUNTRY");
        String actualTimezone = prefs.getString("TIMEZONE");
        String actualDeviceVersion = prefs.getString("DEVICE_VERSION");
        String actualSdkVersion = prefs.getString("SDK_VERSION");
        String actualBundleVersion = prefs.getString("BUNDLE_VERSION");

        String newLanguage = Utils.getLanguage(ctx);
        String newCountry = Utils.getCountry(ctx);
        String newTimezone = Utils.getTimezone();
        String newDeviceVersion = Utils.getDeviceVersion();
        String newSdkVersion = SDK_VERSION;
        String newBundleVersion = Utils.getBundleVersion(ctx);

        // An empty stored value, as on a first run, never counts as a change; otherwise each
        // differing setting queues its own change message.
        if(!actualLanguage.isEmpty() && !actualLanguage.equals(newLanguage)){
            messageQueue.add(MessageCreator.createMessagePending(MessageType.CHANGE_INFO, "DB_LANGUAGE", newLanguage, ""));
            log("Device language changed");
        }
        if(!actualCountry.isEmpty() && !actualCountry.equals(newCountry)){
            messageQueue.add(MessageCreator.createMessagePending(MessageType.CHANGE_INFO, "DB_COUNTRY", newCountry, ""));
            log("Device country changed");
        }
        if(!actualTimezone.isEmpty() && !actualTimezone.equals(newTimezone)){
            messageQueue.add(MessageCreator.createMessagePending(MessageType.CHANGE_INFO, "DB_TIME_ZONE", newTimezone, ""));
            log("Device timezone changed");
        }
        if(!actualDeviceVersion.isEmpty() && !actualDeviceVersion.equals(newDeviceVersion)){
            messageQueue.add(MessageCreator.createMessagePending(MessageType.CHANGE_INFO, "DB_OS_VERSION", newDeviceVersion, ""));
            log("Device version changed");
        }
        if(!actualSdkVersion.isEmpty() && !actualSdkVersion.equals(newSdkVersion)){
            messageQueue.add(MessageCreator.createMessagePending(MessageType.CHANGE_INFO, "DB_SDK_VERSION", newSdkVersion, ""));
            log("Sdk version changed");
        }
        if(!actualBundleVersion.isEmpty() && !actualBundleVersion.equals(newBundleVersion)){
            messageQueue.add(MessageCreator.createMessagePending(MessageType.CHANGE_INFO, "DB_BUNDLE_VERSION", newBundleVersion, ""));
            log("Bundle version changed");
        }

    }

    // params provided in the activity were saved in SharedPreferences
    private void storeSettings(){
        prefs.put("GCM_PROJECT_NUMBER", gcmProjectNumber);
        prefs.put("APP_KEY", appKey);
        prefs.put("USER_KEY", userKey);
        // this is default
        prefs.put("LOG", false);
        prefs.put("TEST_SERVER", false);
        prefs.put("LANGUAGE", Utils.getLanguage(ctx));
        prefs.put("COUNTRY", Utils.getCountry(ctx));
        prefs.put("TIMEZONE", Utils.getTimezone());
        prefs.put("DEVICE_VERSION", Utils.getDeviceVersion());
        prefs.put("SDK_VERSION", SDK_VERSION);
        prefs.put("BUNDLE_VERSION", Utils.getBundleVersion(ctx));
        prefs.commit();
    }

    private void setDefaultPrefsValues(){
        prefs.put("DEFATUL_PUSH_NOTIFICATION", true);
        prefs.put("NOTIFICATIONS_ENABLED", true);
        prefs.put("LOCATION_ENABLED", true);
        prefs.put("GEOFENCING_ENABLED", false);
        prefs.commit();
    }

    /**
     * Delegates to `DeveloperUtils`, which compares the hashes against this instance's prefs.
     */
    public void simulateSilentPush(String hashFromServer){
        DeveloperUtils.simulateSilentPush(hashFromServer, this);
    }

    /**
     * Used when a token exists but no UDID does: it stores the generated id, queues the
     * association of that id with the stored token, and only then starts sending.
     */
    class NoUdidTokenListener implements OpenUDIDManager.OpenUDIDListener{

        @Override
        public void openUDIDInitialized(Context ctx, String udidGenerated) {
            prefs.put("UDID", udidGenerated);
            prefs.commit();
            messageQueue.add(MessageCreator.createMessagePending(MessageType.ASSOCIATE_ID_WITH_TOKEN, prefs.getString("regId")));
            startSending();
        }
    }

    /**
     * Used when neither value exists: it stores the generated id and queues the device
     * registration before requesting a token. Sending starts at the end of the callback.
     */
    class NoUdidNoTokenListener implements OpenUDIDManager.OpenUDIDListener{

        @Override
        public void openUDIDInitialized(Context ctx, String udidGenerated) {
            prefs.put("UDID", udidGenerated);
            prefs.commit();
            // This enqueue a message with the new udid, this message will be clean if the registration is
            // success
            enqueueHelper.enqueueDeviceRegistration();
            registerInBackground();
            startSending();
        }
    }

}
