/*
 * Runs MessageSenderService against a UDP socket on local port 5000 that plays the message server.
 * Each datagram is checked for its type byte and outer CRC32; an answer is four zero bytes sent
 * back to the packet's address. The test shows that an answered message leaves the queue and an
 * unanswered one is sent again. Destroying the service during a back-off returns quickly, stops
 * the worker and leaves the unsent message at the head of the queue.
 */
package com.valnoto.android.messages.sender;

import static com.valnoto.android.SdkState.prefs;
import static com.valnoto.android.SdkState.queue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnoto.android.SdkState;
import com.valnoto.android.messages.MessageCreator;
import com.valnoto.android.messages.MessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class MessageSenderTest {

    /** The next datagram that reaches the message server, after checking its type and CRC32. */
    private static DatagramPacket receive(DatagramSocket server, MessageType type) throws Exception {
        // 1500 bytes gives room for one message; only the received length is copied and checked.
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        server.receive(packet);
        byte[] bytes = Arrays.copyOf(packet.getData(), packet.getLength());
        assertEquals(type.code, bytes[8]);
        CRC32 crc = new CRC32();
        crc.update(bytes, 8, bytes.length - 8);
        byte[] expected = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array();
        assertArrayEquals(expected, Arrays.copyOfRange(bytes, 4, 8));
        return packet;
    }

    private static void answer(DatagramSocket server, DatagramPacket packet) throws Exception {
        server.send(new DatagramPacket(new byte[4], 4, packet.getSocketAddress()));
    }

    @Test
    public void queuedMessagesAreSentAndRetriedUntilAnswered() throws Exception {
        SdkState.restart();
        // These are committed, and the first message queued, before the service is created, so its
        // first send is ADD_TAG news.
        prefs().put("USER_KEY", "userKey");
        prefs().put("APP_KEY", "appKey");
        prefs().put("UDID", "0123456789abcdef");
        prefs().commit();
        try (DatagramSocket server = new DatagramSocket(5000, InetAddress.getByName("127.0.0.1"))) {
            // Ten seconds leaves room for the back-off before a resend, while a datagram that
            // never comes makes receive throw instead of hanging the test.
            server.setSoTimeout(10000);
            queue().add(MessageCreator.createMessagePending(MessageType.ADD_TAG, "news", ""));
            ServiceController<MessageSenderService> service = Robolectric.buildService(MessageSenderService.class).create();

            answer(server, receive(server, MessageType.ADD_TAG));
            queue().add(MessageCreator.createMessagePending(MessageType.REMOVE_TAG, "news"));
            receive(server, MessageType.REMOVE_TAG);
            // not answered: kept and sent again after the back-off
            answer(server, receive(server, MessageType.REMOVE_TAG));

            queue().add(MessageCreator.createMessagePending(MessageType.ADD_TAG, "sport", ""));
            receive(server, MessageType.ADD_TAG);
            // not answered: the service is destroyed while the worker backs off for 1 s, and doesn't wait for it
            Field worker = MessageSenderService.class.getDeclaredField("messageSender");
            worker.setAccessible(true);
            MessageSenderWorker sender = (MessageSenderWorker) worker.get(service.get());
            Field thread = MessageSenderWorker.class.getDeclaredField("thread");
            thread.setAccessible(true);
            while (((Thread) thread.get(sender)).getState() != Thread.State.TIMED_WAITING)
                Thread.sleep(10);
            long start = System.nanoTime();
            service.destroy();
            // Destroy must return in under half a second, well inside the 1 s back-off, so it does
            // not wait out the back-off.
            assertTrue(System.nanoTime() - start < 500_000_000L);
            assertFalse(sender.isRunning());
            assertEquals(Arrays.asList("sport", ""), queue().peek().getMessageData());
        }
    }
}
