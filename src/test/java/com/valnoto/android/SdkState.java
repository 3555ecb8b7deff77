package com.valnoto.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.valnoto.android.data.SQLite.SQLiteManager;
import com.valnoto.android.data.preferences.PrefsManager;
import com.valnoto.android.messages.MessagePending;
import com.valnoto.android.messages.MessageQueue;
import com.valnoto.android.messages.MessageType;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Test helper: the SDK's singletons outlive a Robolectric test, so each test starts them anew. */
public final class SdkState {

    private SdkState() {}

    /** Forgets every singleton, as a new start of the app's process does; preferences and database stay. */
    public static void restart() throws Exception {
        // Each getInstance then builds a new singleton, as in a new process.
        for (Class<?> singleton : new Class<?>[] {PrefsManager.class, MessageQueue.class, SQLiteManager.class})
            set(singleton, "instance", null);
        set(ValnoTo.class, "valnoToInstance", null);
        // AsyncTasks run their background part at once, on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static PrefsManager prefs() {
        return PrefsManager.getInstance(RuntimeEnvironment.getApplication());
    }

    public static MessageQueue queue() {
        return MessageQueue.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The queued messages of one type, in the order they will be sent, without taking them. */
    public static List<MessagePending> queued(MessageType type) throws Exception {
        // The private queue is read directly so no message is taken from it.
        Field field = MessageQueue.class.getDeclaredField("queue");
        field.setAccessible(true);
        MessagePending[] all = ((Collection<?>) field.get(queue())).toArray(new MessagePending[0]);
        // The natural order of MessagePending is the send order.
        Arrays.sort(all);
        List<MessagePending> ofType = new ArrayList<>();
        for (MessagePending mp : all)
            if (mp.messageType == type)
                ofType.add(mp);
        return ofType;
    }

    public static List<String> data(MessageType type) throws Exception {
        List<MessagePending> ofType = queued(type);
        // null when none of the type is queued, else the data of the last one to be sent.
        return ofType.isEmpty() ? null : ofType.get(ofType.size() - 1).getMessageData();
    }

    public static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** The device reports a location, a minute after the last one (the SDK asks for one a minute at most). */
    public static void report(Location location) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Waits out LocationService's one-minute minimum between updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Stamped after the clock moved, so the fix has the current time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Runs the listener work the fix posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The fields are static, so there is no object to set them on.
        field.set(null, value);
    }
}
