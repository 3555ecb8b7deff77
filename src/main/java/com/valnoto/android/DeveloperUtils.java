/*
 * Toggles sending on a ValnoToChild and then fills its queue with sample pending messages. It does
 * this by writing straight into the instance's package-visible `messageQueue`, `prefs` and
 * `enqueueHelper`. `runMessageTest` enqueues one message of each common type and queues a device
 * registration between them. `sendMessageGeoEvent` queues a single geofence event stamped with the
 * stored username. `simulateSilentPush` compares a server hash with the stored `GEOFENCES_HASH`
 * and raises `GEOFENCES_NEED_TO_UPDATE` when they differ.
 */
package com.valnoto.android;

import com.valnoto.android.messages.MessageCreator;
import com.valnoto.android.messages.MessageType;

import java.util.Random;

/**
 * Test helpers that push one message of each common type straight onto the queue of an
 * ValnoToChild, skipping the argument checks of the public API.
 */
final class DeveloperUtils {

	/**
	 * Only static helpers live here, so the class is never instantiated.
	 */
	private DeveloperUtils() {}

    /**
     * The send flag only decides whether sending is started or stopped before the messages are
     * queued, so both states can be exercised with the same batch.
     */
    public static void runMessageTest(boolean send, ValnoToChild ew) {
        if(send){
            ew.startSending();
        }else{
            ew.stopSending();
        }
		Random r = new Random();
		// `random1` can be any int, including negatives; `random2` is 0 to 999; `random3` is a
		// double in [0, 1). `random1` is reused as the id of the app open, the time in app and the
		// read receipt messages.
		String random1 = String.valueOf(r.nextInt());
		String random2 = String.valueOf(r.nextInt(1000));
		String random3 = String.valueOf(r.nextDouble());

		ew.messageQueue.add(MessageCreator.createMessagePending(MessageType.APP_OPEN, random1, MessageCreator.getTimestamp()));

		ew.messageQueue.add(MessageCreator.createMessagePending(MessageType.ADD_TAG, "tagName", "tagId"));
		ew.messageQueue.add(MessageCreator.createMessagePending(MessageType.REMOVE_TAG, "tagName"));
		ew.messageQueue.add(MessageCreator.createMessagePending(MessageType.TIME_IN_APP, random2, random1, MessageCreator.getTimestamp()));
		ew.messageQueue.add(MessageCreator.createMessagePending(MessageType.READ_RECEIPT, random1, MessageCreator.getTimestamp()));
		// random3 fills both location arguments, so both values are the same random double; the
		// timestamp is the third item that MessageCreator reads.
		ew.messageQueue.add(MessageCreator.createMessagePending(MessageType.LOCATION_UPDATE, random3, random3, MessageCreator.getTimestamp()));

		// The registration message lands in the queue between the location update and the tag
		// clearing, so the batch keeps that order.
		ew.enqueueHelper.enqueueDeviceRegistration();

		ew.messageQueue.add(MessageCreator.createMessagePending(MessageType.REMOVE_ALL_TAGS));
		// Both association messages carry the token currently stored under `regId`.
		ew.messageQueue.add(MessageCreator.createMessagePending(MessageType.ASSOCIATE_ID_WITH_TOKEN, ew.prefs.getString("regId")));
		ew.messageQueue.add(MessageCreator.createMessagePending(MessageType.ASSOCIATE_TOKEN_WITH_ID, ew.prefs.getString("regId")));
	}


    public static void sendMessageGeoEvent(MessageType.GeoEventType geoEventType, String geofenceId, ValnoToChild ew) {
        // The event is queued with the numeric `code` of the geo event type rather than the enum
        // itself.
        ew.messageQueue.add(MessageCreator.createMessagePending(MessageType.GEO_EVENT, geoEventType.code, geofenceId, MessageCreator.getTimestamp(), ew.prefs.getString("USERNAME")));
    }

    public static void simulateSilentPush(String hashFromServer, ValnoToChild ew) {
        String hash = ew.prefs.getString("GEOFENCES_HASH");
        ew.log("Hash from server: " + hashFromServer + ", hash in device: " + hash);
        // The comparison ignores case, so hashes that differ only in letter case count as equal
        // and leave the update flag untouched.
        if (!hash.equalsIgnoreCase(hashFromServer)) {
            ew.log("GEOFENCES_NEED_TO_UPDATE set like true from silent push");
            ew.prefs.put("GEOFENCES_NEED_TO_UPDATE", true);
            ew.prefs.apply();
        } else {
            ew.log("The hashes are equals, the geofences are up to date");
        }
    }

}
