package com.valnoto.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valnoto.android.EnqueueHelper;
import com.valnoto.android.data.preferences.PrefsConstants;
import com.valnoto.android.data.preferences.PrefsManager;

/**
 * 
 * Class<b>:</b> GCMBroadcastReceiverNotification<br>
 * Description<b>:</b> It is only used to wrap the mechanism of the library when user
 * uses only his notification manager.<br>
 * This receiver gets the notification event, takes care of the timeInApp, and creates
 * a new intent so it opens the app launch activity
 * 
 */
public class GCMBroadcastReceiverNotification extends BroadcastReceiver {
	// intent action name
	public static final String ACTION = "com.valnoto.android.gcm.NOTIFICATION_CLICKED";
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Fired from the notification built by GCMIntentService, whose extras carry text, web and
		// sound.
		PrefsManager prefs = PrefsManager.getInstance(ctx);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			
			// get data from extras
			String text = extras.getString(GCMIntentService.EXTRA_TEXT);
			String web = extras.getString(GCMIntentService.EXTRA_WEB);
			String sound = extras.getString("sound");

			// create and start intent
			Intent myIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());

			// time in app
			boolean appRunning = prefs.getBoolean(PrefsConstants.APP_RUNNING);
			boolean appSessionState = prefs.getBoolean(PrefsConstants.APP_SESSION_STATE);

			// if the app is running or is stoped from a client intent's
			// than counter is restarted to receive the time elapsed in app since open from notification
			if (appRunning || (!appRunning && appSessionState)) {
				// The session flag is cleared before queuing time in app, so one stopped session
				// is reported only once.
				prefs.put(PrefsConstants.APP_SESSION_STATE, false);
				
				// time in app
				EnqueueHelper enqueueHelper = new EnqueueHelper(ctx);
				enqueueHelper.enqueueTimeInApp();
			}
			
			// The clicked notification is recorded as the last one, taken from the id stored when
			// it arrived.
			prefs.put(PrefsConstants.NOTIFICATION_ID, prefs.getString(PrefsConstants.PREVIUS_NOTIFICATION_ID));
			prefs.commit();
			
			// NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP reuses a
			// running launch activity.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myIntent.putExtra(GCMIntentService.EXTRA_TEXT, text);
			myIntent.putExtra(GCMIntentService.EXTRA_WEB, web);
			myIntent.putExtra("sound", sound);
			ctx.startActivity(myIntent);	
		}
	}

}
