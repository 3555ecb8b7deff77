/*
 * Drives session tracking through resume and pause calls and the LifecycleService that each pause
 * starts. Time passes in two ways: real sleeps inside each visit and main-looper idling, both
 * inside a visit and while away. The test checks that a session opens once across short absences
 * and ends with one time-in-app message after a long one. It also checks that the service then
 * stops itself.
 */
package com.valnoto.android.lifecycle;

import static com.valnoto.android.SdkState.data;
import static com.valnoto.android.SdkState.prefs;
import static com.valnoto.android.SdkState.queued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valnoto.android.SdkState;
import com.valnoto.android.ValnoTo;
import com.valnoto.android.messages.MessageType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private Application app;
    /**
     * One controller is built for the first started LifecycleService and reused, so every later
     * start reaches the same instance; startId numbers each start command.
     */
    private ServiceController<LifecycleService> lifecycle;
    private int startId;

    @Before
    public void setUp() throws Exception {
        SdkState.restart();
        app = RuntimeEnvironment.getApplication();
        ValnoTo.init(Robolectric.buildActivity(Activity.class).setup().get(), "123456789", "appKey", "userKey");
    }

    /**
     * In the app for a little over a second (and for the given seconds on the main looper's clock), then out;
     * Android starts the service that the pause asked for.
     */
    private void useTheAppThenLeave(int seconds) throws Exception {
        ValnoTo.onResume();
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        ValnoTo.onPause();
        Intent started;
        // Every service start left by the pause is taken off the list here, but only
        // LifecycleService starts are delivered.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(LifecycleService.class.getName())) {
                if (lifecycle == null)
                    lifecycle = Robolectric.buildService(LifecycleService.class, started).create();
                lifecycle.withIntent(started).startCommand(0, ++startId);
            }
        }
    }

    private void stayAway(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aSessionOpensOnceSumsItsTimeAndEndsInTheBackground() throws Exception {
        useTheAppThenLeave(0);
        assertEquals(1, queued(MessageType.APP_OPEN).size());

        stayAway(2);
        assertEquals(0, queued(MessageType.TIME_IN_APP).size());
        useTheAppThenLeave(2);
        assertEquals(1, queued(MessageType.APP_OPEN).size());

        // 2 s after the last pause and 6 s after the first one: the grace period counts from the last pause
        stayAway(2);
        assertEquals(0, queued(MessageType.TIME_IN_APP).size());
        assertTrue(prefs().getBoolean("APP_SESSION_STATE"));
        useTheAppThenLeave(0);
        assertEquals(1, queued(MessageType.APP_OPEN).size());

        // Six seconds away ends the session. The three visits of a little over a second each are
        // reported as 3, so the two looper seconds idled inside the second visit are not part of
        // the sum.
        stayAway(6);
        assertEquals(1, queued(MessageType.TIME_IN_APP).size());
        assertEquals("3", data(MessageType.TIME_IN_APP).get(0));
        assertTrue(shadowOf(lifecycle.get()).isStoppedBySelf());

        // A resume after the session has ended opens a new one, so a second APP_OPEN is queued and
        // the session state is set again.
        ValnoTo.onResume();
        assertEquals(2, queued(MessageType.APP_OPEN).size());
        assertTrue(prefs().getBoolean("APP_SESSION_STATE"));
    }
}
