/*
 * Checks MessageQueue ordering, capacity and persistence across SdkState.restart(). The
 * APP_RUNNING preference changes persistence: with it false, a single add outlives a restart with
 * no save call. With it true, only messages present at the last save() come back. Restored
 * messages are removed from storage once read.
 */
package com.valnoto.android.messages;

import static com.valnoto.android.SdkState.prefs;
import static com.valnoto.android.SdkState.queue;
import static org.junit.Assert.assertEquals;

import com.valnoto.android.SdkState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {

    @Before
    public void setUp() throws Exception {
        SdkState.restart();
    }

    private static void appRunning(boolean running) {
        prefs().put("APP_RUNNING", running);
        prefs().commit();
    }

    /** Takes every queued message, in the order the sender gets them. */
    private static List<MessageType> drain() {
        appRunning(true);
        List<MessageType> taken = new ArrayList<>();
        while (queue().size() > 0)
            taken.add(queue().getBloking().messageType);
        return taken;
    }

    @Test
    public void queuedMessagesOutliveARestartInPriorityOrder() throws Exception {
        appRunning(false);
        queue().add(MessageCreator.createMessagePending(MessageType.TIME_IN_APP, "12", "", "1700000000"));
        SdkState.restart();
        assertEquals(1, queue().size());

        appRunning(true);
        queue().add(MessageCreator.createMessagePending(MessageType.ADD_TAG, "news", ""));
        queue().add(MessageCreator.createMessagePending(MessageType.DEVICE_REGISTRATION, "00000111"));
        queue().save();
        SdkState.restart();

        // DEVICE_REGISTRATION comes back first although it was added after ADD_TAG and after the
        // TIME_IN_APP from before the restart, so restored order follows priority, not insertion.
        MessagePending first = queue().peek();
        assertEquals(Arrays.asList("00000111"), first.getMessageData());
        assertEquals(Arrays.asList(MessageType.DEVICE_REGISTRATION, MessageType.TIME_IN_APP, MessageType.ADD_TAG), drain());
        SdkState.restart();
        assertEquals("the table is emptied once read", 0, queue().size());

        queue().add(MessageCreator.createMessagePending(MessageType.ADD_TAG, "sport", ""));
        queue().save();
        drain();
        // This second save, after draining, stores an empty queue in place of the one saved with
        // sport in it.
        queue().save();
        SdkState.restart();
        assertEquals("a message sent after a save is not restored", 0, queue().size());
    }

    @Test
    public void orderIsPriorityThenAgeAndAFullQueueDropsTheOldestLowMessage() throws Exception {
        appRunning(true);
        queue().add(new MessagePending(MessageType.ADD_TAG, 5));
        queue().add(new MessagePending(MessageType.REMOVE_TAG, 1));
        queue().add(new MessagePending(MessageType.ASSOCIATE_TOKEN_WITH_ID, 9));
        queue().add(new MessagePending(MessageType.ASSOCIATE_ID_WITH_TOKEN, 10));
        queue().add(new MessagePending(MessageType.DEVICE_REGISTRATION, 3));
        queue().addPoison();
        // POISON comes out first although it was added last, and REMOVE_TAG at time 1 precedes
        // ADD_TAG at time 5; the registration and token types all precede both tag types.
        assertEquals(Arrays.asList(MessageType.POISON, MessageType.ASSOCIATE_ID_WITH_TOKEN, MessageType.DEVICE_REGISTRATION,
                MessageType.ASSOCIATE_TOKEN_WITH_ID, MessageType.REMOVE_TAG, MessageType.ADD_TAG), drain());

        queue().add(new MessagePending(MessageType.DEVICE_REGISTRATION, 0));
        for (int ts = 1; ts <= 120; ts++)
            queue().add(new MessagePending(MessageType.ADD_TAG, ts));
        // 121 messages are added and 99 kept. The 22 dropped are the oldest ADD_TAG ones,
        // timestamps 1 to 22, while the older DEVICE_REGISTRATION stays. So the next ones out are
        // the registration and then the ADD_TAG stamped 23.
        assertEquals(99, queue().size());
        assertEquals(MessageType.DEVICE_REGISTRATION, queue().getBloking().messageType);
        assertEquals(23, queue().getBloking().timestamp);
    }
}
