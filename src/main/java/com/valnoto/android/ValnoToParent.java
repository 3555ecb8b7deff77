package com.valnoto.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import com.valnoto.android.data.preferences.PrefsManager;
import com.valnoto.android.location.LocationService;
import com.valnoto.android.messages.MessageCreator;
import com.valnoto.android.messages.MessageQueue;
import com.valnoto.android.messages.MessageType;
import com.valnoto.android.messages.sender.MessageSenderService;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Main class of Element Wave SDK, the one that do all action to Element Wave SDK
 */
abstract class ValnoToParent {

	/**
	 * Version of software development kit;
	 */
	static final String SDK_VERSION = "3.3.7";

	/**
	 * Tag used for the logger
	 */
	private static final String TAG = "ValnoToParent";
	
	/**
	 * Custom application context
	 */
	protected Context ctx;
	
	/**
	 * Your ValnoTo app key
	 */
	protected String appKey;
	
	/**
	 * Your ValnoTo user key
	 */
	protected String userKey;
	
	/**
	 * If the method of registration of gcm is playy services or old
	 */
	protected boolean usingGooglePlayServices = true;
	
	/**
	 * The sender id of the app
	 */
	protected String gcmProjectNumber;
	
	/**
	 * Access to shared preferences
	 */
	protected PrefsManager prefs;
	
	/**
	 * Queue object manager
	 */
	protected MessageQueue messageQueue;

	/**
	 * Helper who queued the distinct messages
	 */
	protected EnqueueHelper enqueueHelper;
	
	/**
	 * GoogleCloudMessage instance
	 */
	protected GoogleCloudMessaging gcm;
	
	/**
	 * Intent that services location messages sending
	 */
	protected Intent intentLocationService;

	/**
	 * Intent that services GET and POST messages sending
	 */
	private Intent intentMessageSenderService;
	
	/**
	 * If gcm registered receiver is old method
	 */
	protected boolean isRegisteredReceiverRegIdOld = false;

	/**
	 * Construct of class, initializing some properties
	 * @param ctx - Component application context
	 */
	ValnoToParent(Context ctx, String gcmProjectNumber, String appKey, String userKey){
		// All four values are required; a null here fails fast instead of surfacing later inside
		// registration or message sending.
		if (ctx == null || gcmProjectNumber == null || appKey == null || userKey == null)
			throw new IllegalArgumentException("Invalid arguments initializing ValnoTo class, checkout your ValnoTo.init() call");
		this.ctx = ctx;
		this.appKey = appKey;
		this.userKey = userKey;
		this.gcmProjectNumber = gcmProjectNumber;
		// Preferences, queue and GCM client are obtained through getInstance, so every
		// ValnoToParent built on the same context shares them.
		prefs = PrefsManager.getInstance(ctx);
		messageQueue = MessageQueue.getInstance(ctx);
		enqueueHelper = new EnqueueHelper(ctx);
		gcm = GoogleCloudMessaging.getInstance(ctx);
		intentMessageSenderService = new Intent(ctx, MessageSenderService.class);
		intentLocationService = new Intent(ctx, LocationService.class);
	}

	/**
	 * Return true if new version of app or SDK has been installed since last time
	 * it was launched
	 * @return boolean
	 */
	protected boolean versionChanged(){
		String registeredBundleVersion = prefs.getString("BUNDLE_VERSION");
		String currentBundleVersion = Utils.getBundleVersion(ctx);
		String registeredSdkVersion = prefs.getString("SDK_VERSION");
		// Either an app update or an SDK update counts as a change; both stored values must match
		// for this to return false.
		if (registeredBundleVersion.equals(currentBundleVersion) && registeredSdkVersion.equals(SDK_VERSION))
			return false;
		return true;
	}
	
	/**
	 * Return true if the synchronization process hasnt never happened
	 * @return boolean
	 */
	protected boolean isFreshInstall(){
		String udid = prefs.getString("UDID");
		// An empty stored UDID is taken to mean synchronization has never completed on this
		// device.
		return udid.isEmpty();
	}
	
	/**
	 * Register device with Google Cloud Messaging in a background task
	 */
	protected void registerInBackground() {
		if (usingGooglePlayServices) {
	        // gcm.register blocks on network I/O, so it runs off the main thread in an AsyncTask.
	        new AsyncTask<Void, Void, String>() {
	            @Override
	            protected String doInBackground(Void... params) {
	                String msg = "";
	                try {
	                	// Guards against gcm having been cleared after construction; the
	                	// constructor always sets it.
	                	if (gcm == null) 
	                		gcm = GoogleCloudMessaging.getInstance(ctx);
	                    // The token is queued for the server before it is stored locally, so a
	                    // failure in storing still leaves the association message pending.
	                    String regid = gcm.register(gcmProjectNumber);
	                    msg = "Google registration id: " + regid ;
	                    // Add token with message to queue
	                    messageQueue.add(MessageCreator.createMessagePending(MessageType.ASSOCIATE_TOKEN_WITH_ID, regid));
	                    // Store regId id locally
	                    storeRegistrationId(regid);
	                } catch (IOException ex) {
	                    // An IOException is only logged; no retry is scheduled here, so
	                    // registration waits until this method is called again.
	                    msg = "Google registration id error: " + ex.getMessage();
	                    // If there is an error, don't just keep trying to register.
	                }
	                return msg;
	            }

	            @Override
	            protected void onPostExecute(String msg) {
	                Log.i(TAG, msg);
	            }
	        }.execute(null, null, null);
		} else {
			// The receiver is protected by the app's C2D_MESSAGE permission, so only senders
			// holding it can deliver the registration result.
			ctx.registerReceiver(handlerRegIdOldMethod, new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"),
					ctx.getPackageName() + ".permission.C2D_MESSAGE", null);
			// The flag records that the receiver is live, so code elsewhere can tell whether an
			// unregister is still due.
			isRegisteredReceiverRegIdOld = true;
			GCMRegistrar.register(ctx, gcmProjectNumber);
		}
	}
	
	/**
	 * The handler for registration after getting regID
	 */
	protected final BroadcastReceiver handlerRegIdOldMethod = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Success arrives in the "message" extra and failure in the "error" extra; an error
			// takes precedence if both are present.
			String regId = intent.getExtras().getString("message");
			String error = intent.getExtras().getString("error");
			if (error != null)
				Log.i(TAG, "Google registration id error (old method): " + error);
			else if (regId != null) {
				Log.i(TAG, "Google registration id (old method): " + regId);
				// Add token with message to queue
				messageQueue.add(MessageCreator.createMessagePending(MessageType.ASSOCIATE_TOKEN_WITH_ID, regId));
				// Store regId id locally
				storeRegistrationId(regId);
			}
			// The receiver removes itself after the first broadcast, whether it carried a token,
			// an error or neither, so it handles one registration result only.
			ctx.unregisterReceiver(this);
			isRegisteredReceiverRegIdOld = false;
	    }
	};

	/**
	 * Store registration id locally
	 * @param regId - Google registration id
	 */
	private void storeRegistrationId(String regId) {
		// The bundle version is read only for the log line; only the regId itself is persisted.
		String bundleVersion = Utils.getBundleVersion(ctx);
		log("Saving regId on bundle version " + bundleVersion +
				" and sdk version " + SDK_VERSION);
		prefs.put("regId", regId);
		// apply writes asynchronously, so the value may not be on disk yet when this method
		// returns.
		prefs.apply();
	}

	/**
	 * Start sending messages (location messages and queue messages)
	 */
	protected void startSending() {
        // The location service is started only when location is enabled; the message sender always
        // starts.
        if (prefs.getBoolean("LOCATION_ENABLED"))
		  ctx.startService(intentLocationService);
		ctx.startService(intentMessageSenderService);
	}
	
	/**
	 * Stop sending messages (location messages and queue messages)
	 */
	protected void stopSending() {
        // Stopping checks the same flag as starting; if it changed in between, a running location
        // service is not stopped here.
        if (prefs.getBoolean("LOCATION_ENABLED"))
            ctx.stopService(intentLocationService);
		ctx.stopService(intentMessageSenderService);
	}

	/**
	 * Showing text if log is enabled or not
	 * @param theMessage
	 */
	protected void log(String theMessage){
		if (prefs.getBoolean("LOG"))
			Log.d(TAG, theMessage);
	}
}
