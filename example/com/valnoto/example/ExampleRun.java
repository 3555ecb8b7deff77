/*
 * Drives ExampleActivity through one whole run on Robolectric's main looper, with no real device.
 * Each step does what Android would do, then polls with waitFor until the SDK's preferences or its
 * MessageQueue show that the step has finished, so the steps must stay in this order.
 * startRequestedServices plays the system's part for services. It shares the services map and the
 * startId counter across calls, so each service class is created once and every later start reuses
 * it.
 */
package com.valnoto.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.valnoto.android.data.preferences.PrefsManager;
import com.valnoto.android.messages.MessageQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs ExampleActivity with Android's part done by Robolectric: the activity is started, the services
 * the SDK asks for are created, the device reports a location near geofence 1 of stubs/geofences.json,
 * and the activity is paused. Run it against the stand-ins with: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name; a LinkedHashMap keeps creation order, so the services are
     * destroyed in the order they were first started.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Counts up across every start, so each startCommand gets a new id as Android gives one;
     * LifecycleService passes its id to stopSelf.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        MessageQueue queue = MessageQueue.getInstance(app);
        PrefsManager prefs = PrefsManager.getInstance(app);
        // Because of the &&, no service is started until the registration token is stored; the
        // count is only of the starts found in that one poll.
        waitFor("the SDK to start", () -> !prefs.getString("regId").isEmpty() && startRequestedServices() >= 2);

        Location nearGeofence = new Location(LocationManager.NETWORK_PROVIDER);
        nearGeofence.setLatitude(40.4170);
        nearGeofence.setLongitude(-3.7040);
        nearGeofence.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(nearGeofence);
        waitFor("the geofences and every message", () -> !prefs.getString("GEOFENCES_HASH").isEmpty() && queue.size() == 0);

        activity.pause();
        waitFor("the lifecycle service", () -> startRequestedServices() > 0);
        // Moves the main looper's clock ten seconds on, past LifecycleService's 5000 ms grace
        // period, so its delayed check runs and queues the time in app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the time in app to be sent", () -> queue.size() == 0);
        // Destroying LocationService makes it remove its location updates.
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        System.out.println("Example done: UDID " + prefs.getString("UDID") + ", token " + prefs.getString("regId"));
    }

    /** What Android does with each startService: the service is created once, then started. */
    @SuppressWarnings("unchecked")
    private int startRequestedServices() throws Exception {
        int started = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name))
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            services.get(name).withIntent(intent).startCommand(0, ++startId);
            System.out.println("Android started " + name);
            started++;
        }
        return started;
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("gave up waiting for " + what);
            // Runs work posted to the main thread between polls; the 100 ms sleep gives threads
            // off the main looper time to progress, within the 60 s deadline.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Done waiting for " + what);
    }
}
