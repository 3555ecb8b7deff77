package com.valnoto.android.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * 
 * Class<b>:</b> GCMBroadcastReceiver<br>
 * Description<b>:</b> receives the push broadcast and hands it to GCMIntentService holding a
 * wake lock, which the service releases with completeWakefulIntent
 * 
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Aims the broadcast at GCMIntentService in this package, whatever component it was sent
		// to.
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		// Tells the sender of the ordered broadcast that it was handled.
		setResultCode(Activity.RESULT_OK);
	}
}
