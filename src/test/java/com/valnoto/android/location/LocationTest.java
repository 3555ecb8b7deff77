/*
 * Checks that a reported location reaches the queue as a LOCATION_UPDATE holding latitude,
 * longitude and one further field. Once locations are disabled and the service is destroyed,
 * nothing more is queued.
 */
package com.valnoto.android.location;

import static com.valnoto.android.SdkState.at;
import static com.valnoto.android.SdkState.data;
import static com.valnoto.android.SdkState.queued;
import static com.valnoto.android.SdkState.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.valnoto.android.SdkState;
import com.valnoto.android.ValnoTo;
import com.valnoto.android.messages.MessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void reportedLocationsAreQueuedUntilLocationsAreDisabled() throws Exception {
        SdkState.restart();
        Application app = RuntimeEnvironment.getApplication();
        ValnoTo.init(Robolectric.buildActivity(Activity.class).setup().get(), "123456789", "appKey", "userKey");
        // Idling the main looper lets init's posted work run, which starts services; the loop
        // skips any started before LocationService.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(LocationService.class.getName()));
        // The service is built from the intent init started, not from a bare one.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create();
        Location madrid = at(40.4168, -3.7038);
        report(madrid);

        assertEquals("40.4168", data(MessageType.LOCATION_UPDATE).get(0));
        assertEquals("-3.7038", data(MessageType.LOCATION_UPDATE).get(1));
        assertEquals(3, data(MessageType.LOCATION_UPDATE).size());

        // Disabling requests a stop of LocationService; the test then destroys it to complete that
        // stop, and the second report must add nothing.
        ValnoTo.disableLocations();
        assertFalse(ValnoTo.isLocationsEnabled());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        report(madrid);
        assertEquals(1, queued(MessageType.LOCATION_UPDATE).size());
    }
}
