/*
 * Reads the user key, app key and device id from preferences, picks a server host, and passes them
 * with the shared message queue to a worker whose thread sends the queued messages. onCreate
 * starts that worker, and onDestroy stops it, blocking until its thread ends. Binding is not
 * supported.
 */
package com.valnoto.android.messages.sender;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.valnoto.android.data.preferences.PrefsManager;
import com.valnoto.android.messages.MessageCreator;
import com.valnoto.android.messages.MessageQueue;

/**
 * The MessageSenderWorker starts a thread to get messages from MessageQueue and send it to the server.
 */
public class MessageSenderService extends Service {
	private static final String TAG = "MessageSenderService";
	private MessageSenderWorker messageSender;
	private String serverAddress, udid, userKey, appKey;
	private int serverPort;
	private PrefsManager prefs;
	private MessageCreator messageCreator;

	@Override
	public void onCreate() {
		super.onCreate();
		MessageQueue messageQueue = MessageQueue.getInstance(this);
		// This must be set before the first log call, since log reads the LOG flag from it.
		prefs = PrefsManager.getInstance(this);
		log("MessageSenderService started");
		
		
		userKey = prefs.getString("USER_KEY");
		appKey = prefs.getString("APP_KEY");
		udid = prefs.getString("UDID");

		if (prefs.getBoolean("TEST_SERVER")) {
			serverAddress = "socktest.msgserver.example";
			serverPort = 5000;
		} else {
			// spread clients over the numbered socket servers
			int sock = (int) (System.currentTimeMillis() % 60);
			// The millisecond clock modulo 60 gives a host number from 0 to 59; for example, a
			// clock of 1000123 ms gives 43.
			serverAddress = "sock" + sock + ".msgserver.example";
			serverPort = 5000;
		}
		messageCreator = new MessageCreator(userKey, appKey, udid);
		messageSender = new MessageSenderWorker(serverAddress, serverPort, messageQueue, messageCreator, this);

		messageSender.start();
	}

	@Override
	public void onDestroy() {
		messageSender.stop();
		log("Stoped messageSenderService.");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void log(String theMessage) {
		if (prefs.getBoolean("LOG")) {
			Log.d(TAG, theMessage);
		}
	}
}
