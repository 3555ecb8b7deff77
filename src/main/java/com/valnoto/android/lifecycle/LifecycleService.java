package com.valnoto.android.lifecycle;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.valnoto.android.EnqueueHelper;
import com.valnoto.android.data.preferences.PrefsConstants;
import com.valnoto.android.data.preferences.PrefsManager;

/**
 * Started on each pause of the app. When the app is still in the background after a grace period,
 * the session ends: APP_SESSION_STATE goes back to false and the time in app is queued.
 */
public class LifecycleService extends Service {

	/**
	 * A return to the app within this time keeps the session open.
	 */
	private static final long GRACE_PERIOD = 5000; // in milliseconds

	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A new pause cancels the check still pending from an earlier one, so only the latest
		// pause's check runs.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				PrefsManager prefs = PrefsManager.getInstance(LifecycleService.this);
				// Acts only if the app did not come back and a session is still open, so the time
				// in app is queued once per session.
				if (!prefs.getBoolean(PrefsConstants.APP_RUNNING) && prefs.getBoolean(PrefsConstants.APP_SESSION_STATE)) {
					prefs.put(PrefsConstants.APP_SESSION_STATE, false);
					prefs.commit();
					new EnqueueHelper(LifecycleService.this).enqueueTimeInApp();
				}
				// Stops the service only if no later start came in.
				stopSelf(startId);
			}
		}, GRACE_PERIOD);
		// Not restarted by Android if the process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
