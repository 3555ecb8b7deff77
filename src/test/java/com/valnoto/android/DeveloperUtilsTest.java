/*
 * Checks that the developer helpers queue messages of eleven types, each of which MessageCreator
 * can turn into a message to send. It also checks that a silent push asks for new geofences only
 * when its hash differs from the stored one.
 */
package com.valnoto.android;

import static com.valnoto.android.SdkState.data;
import static com.valnoto.android.SdkState.prefs;
import static com.valnoto.android.SdkState.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valnoto.android.messages.MessageCreator;
import com.valnoto.android.messages.MessagePending;
import com.valnoto.android.messages.MessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DeveloperUtilsTest {

    @Test
    public void helpersQueueSendableMessagesAndMarkGeofencesForDownload() throws Exception {
        SdkState.restart();
        ValnoToChild sdk = new ValnoToChild(Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                "123456789", "appKey", "userKey");
        // Stored beforehand so the queued messages carry a token and a username, and so the stored
        // hash can be compared with the silent pushes below.
        prefs().put("regId", "token");
        prefs().put("USERNAME", "alice");
        prefs().put("GEOFENCES_HASH", "1234");
        prefs().commit();

        DeveloperUtils.runMessageTest(false, sdk);
        DeveloperUtils.sendMessageGeoEvent(MessageType.GeoEventType.EXIT, "7", sdk);
        // Index 3 of the GEO_EVENT data holds the stored username.
        assertEquals("alice", data(MessageType.GEO_EVENT).get(3));
        MessageCreator creator = new MessageCreator("userKey", "appKey", "0123456789abcdef");
        Set<MessageType> types = EnumSet.noneOf(MessageType.class);
        // Drains the queue; getBloking is only called while the size is positive, so a message is
        // always there to take.
        while (queue().size() > 0) {
            MessagePending mp = queue().getBloking();
            types.add(mp.messageType);
            assertNotNull(mp.messageType.name(), creator.createMessageFromMessagePending(mp));
        }
        assertEquals(EnumSet.of(MessageType.APP_OPEN, MessageType.ADD_TAG, MessageType.REMOVE_TAG, MessageType.TIME_IN_APP,
                MessageType.READ_RECEIPT, MessageType.LOCATION_UPDATE, MessageType.DEVICE_REGISTRATION,
                MessageType.REMOVE_ALL_TAGS, MessageType.ASSOCIATE_ID_WITH_TOKEN, MessageType.ASSOCIATE_TOKEN_WITH_ID,
                MessageType.GEO_EVENT), types);

        // Hash 1234 equals the stored one and leaves the flag false; 5678 differs and sets it.
        sdk.simulateSilentPush("1234");
        assertFalse(prefs().getBoolean("GEOFENCES_NEED_TO_UPDATE"));
        sdk.simulateSilentPush("5678");
        assertTrue(prefs().getBoolean("GEOFENCES_NEED_TO_UPDATE"));
    }
}
