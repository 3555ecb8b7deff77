/*
 * Handles each incoming push on a background thread. A visible notification must pass several
 * checks; it is then queued as a read receipt and recorded as the latest id. For regular messages
 * it is also shown and broadcast to the host app. A silent push carrying updateGeofences flags the
 * geofences for refresh when the server hash differs from the stored one. State is shared through
 * PrefsManager and MessageQueue. Every return path releases the wake lock held by
 * GCMBroadcastReceiver.
 */
package com.valnoto.android.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valnoto.android.Utils;
import com.valnoto.android.data.preferences.PrefsConstants;
import com.valnoto.android.data.preferences.PrefsManager;
import com.valnoto.android.messages.MessageCreator;
import com.valnoto.android.messages.MessageQueue;
import com.valnoto.android.messages.MessageType;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * 
 * Class<b>:</b> GCMIntentService<br>
 * Description<b>:</b> create intent for manage notification received
 * 
 */
public class GCMIntentService extends IntentService {
	private NotificationManager mNotificationManager;
	private PrefsManager prefs;
	private MessageQueue messageQueue;
	private static final String TAG = "GcmIntentService";
	private static final String NOTIFICATION_RECEIVED_ACTION = "com.valnoto.android.gcm.NOTIFICATION_RECEIVED";
	/**
	 * A single fixed id, so each posted notification replaces the previous one instead of
	 * stacking.
	 */
	private static final int INTERNAL_NOTIFICATION_ID = Integer.MIN_VALUE;
	private static final String SOUND_DEFAULT = "default";
	private static final String EXTRA_NOTIFICATION_ID = "msg_id";
	public static final String EXTRA_TEXT = "text";
	public static final String EXTRA_WEB = "web";
	private static final String EXTRA_SOUND = "sound";
	private static final String EXTRA_SILENT_NOTIFICATION = "silentNot";
	private static final String EXTRA_HASH = "hash";
	private static final String UPDATE_GEOFENCES = "updateGeofences";

	public GCMIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Both singletons need a Context, which a service has only after it is attached, so they
		// are fetched here rather than in the constructor.
		messageQueue = MessageQueue.getInstance(this);
		prefs = PrefsManager.getInstance(this);
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you receive
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An intent with no extras skips all handling and only releases the wake lock.
		if (extras != null && !extras.isEmpty()) {

			String notSilentAction = extras.getString(EXTRA_SILENT_NOTIFICATION);
			// Without a silentNot extra the push is a visible notification; with one, only the
			// value updateGeofences is acted on.
			if (notSilentAction == null ) {
				String notId = extras.getString(EXTRA_NOTIFICATION_ID);
				String notText = extras.getString(EXTRA_TEXT);
				String notWeb = extras.getString(EXTRA_WEB);
				String notSound = extras.getString(EXTRA_SOUND);
				
				/*
				 * SOME CONDITIONS ARE VERIFIED BEFORE TO CONTINUE TO DO
				 * ANYTHING WITH THE NOTIFICATION, FOR EXAMPLE, NOTIFICATION
				 * ENABLED, NOTIFICATION ID, NOTIFICATION TEXT
				 */
				/******** CONDITIONS STARTS ******/
				if (!prefs.getBoolean(PrefsConstants.NOTIFICATIONS_ENABLED)) {
					log("Notifications disabled, discarding notification...");
					// discards notification
					GCMBroadcastReceiver.completeWakefulIntent(intent);
					// Each early exit releases the wake lock itself, because return skips the
					// release at the end of the method.
					return;
				}
				
				if (notId == null) {
					log("Notification without id, exiting...");
					// discards notification
					GCMBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}
					
				if (notText == null) {
					log("Notification without text, exiting...");
					// discards notification
					GCMBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}
				
				String previusNotId = prefs.getString(PrefsConstants.PREVIUS_NOTIFICATION_ID);
				
				// Only the most recent id is remembered, so a duplicate is caught only when it
				// directly follows the original.
				if (notId.equals(previusNotId)) {
				    // the notification already received
					// This case should never happen, but just in case, we compare
				    // the notification id
					log("Notification already received, exiting...");
					// discard notification
					GCMBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}
				/******** CONDITIONS ENDS ******/
				
				// put notification as to be sent to the server for processing
				messageQueue.add(
					MessageCreator.createMessagePending(
						MessageType.READ_RECEIPT,
						notId,
						MessageCreator.getTimestamp()
					)
				);
				
				// Saved before the message type is checked, so send-error and deleted types still
				// queue a read receipt and update the last id.
				prefs.put(PrefsConstants.PREVIUS_NOTIFICATION_ID, notId);
				prefs.commit();
				
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					log("Send error: " + extras.toString());

				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
					log("Deleted messages on server: " + extras.toString());

					// If it's a regular GCM message, do some work.
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					// Post notification of received message.
					if (prefs.getBoolean(PrefsConstants.DEFATUL_PUSH_NOTIFICATION)) {
						// The system notification is posted only when the library is set to show
						// it; the broadcast below is sent either way.
						buildNotification(notId, notText, notWeb, notSound);
					}
					
					// notify to the custom receiver
					Intent intentPush = new Intent(NOTIFICATION_RECEIVED_ACTION);
					// The broadcast carries text, web and sound, but not the notification id.
					intentPush.putExtra(EXTRA_TEXT, notText);
					intentPush.putExtra(EXTRA_WEB, notWeb);
					intentPush.putExtra(EXTRA_SOUND, notSound);
					sendBroadcast(intentPush);

					log("Received push notification: " + extras.toString());
				}
			} else {
				
				if (notSilentAction.equals(UPDATE_GEOFENCES)) {
					String hashFromServer = extras.getString(EXTRA_HASH);
					String hash = prefs.getString(PrefsConstants.GEOFENCES_HASH);

					// A missing server hash leaves the flag untouched. The comparison ignores
					// case, so "ab12" and "AB12" count as equal and set nothing.
					if (hashFromServer != null && !hash.equalsIgnoreCase(hashFromServer)) {
						log("GEOFENCES_NEED_TO_UPDATE set like true from silent push");
						prefs.put(PrefsConstants.GEOFENCES_NEED_TO_UPDATE, true);
						// PrefsManager.apply falls back to commit on platforms older than
						// Gingerbread.
						prefs.apply();
					} else {
						if (hashFromServer == null) {
							log("The server did not send the hash of the geofences, nothing to do");
						} else {
							log("The hashes are equals, the geofences are up to date");
						}
					}
				}
			}			
		} else {
			log("Empty or null extras.");
		}
		
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Posts the visible notification, titled with the app name. Tapping it broadcasts
	 * NOTIFICATION_CLICKED with the same text, web and sound extras, which
	 * GCMBroadcastReceiverNotification turns into a launch of the app.
	 */
	private void buildNotification(String id, String text, String web, String sound) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = Utils.getApplicationName(this);
		// fallback system drawable, replaced by the app icon when available
		int icon = android.R.drawable.ic_dialog_email;
		PackageManager packageManager = getPackageManager();
		String packageName = getPackageName();
		try {
			// If the package lookup fails, the fallback icon is kept.
			icon = packageManager.getApplicationInfo(packageName, 0).icon;
		} catch (PackageManager.NameNotFoundException e) {
		}

		Intent intent = new Intent(GCMBroadcastReceiverNotification.ACTION);
		intent.putExtra(EXTRA_TEXT, text);
		intent.putExtra(EXTRA_WEB, web);
		intent.putExtra(EXTRA_SOUND, sound);

		// Request code 0 with FLAG_CANCEL_CURRENT cancels the previous pending intent, so only the
		// latest notification's extras are delivered.
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this).setSmallIcon(icon)
				.setContentTitle(title).setTicker(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setAutoCancel(true)
				.setContentText(text);

		// sound & vibrate
		if (sound != null) {
			// Vibration is set only when a sound is given. The pattern alternates off and on times
			// in milliseconds: wait 100, vibrate 200, wait 100, vibrate 200.
			notBuilder.setVibrate(new long[] { 100, 200, 100, 200 });
			if (sound.equals(SOUND_DEFAULT)) {
				notBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			} else {
				notBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/" + sound));
			}
		}

		notBuilder.setContentIntent(contentIntent);
		// Clears every notification of this app before posting, so only one stays visible.
		mNotificationManager.cancelAll();
		mNotificationManager.notify(INTERNAL_NOTIFICATION_ID, notBuilder.build());
	}

	private void log(String theMessage) {
		// Reads the prefs field assigned in onHandleIntent, so log must not run before that
		// assignment.
		if (prefs.getBoolean(PrefsConstants.LOG)) {
			Log.d(TAG, theMessage);
		}
	}

}
