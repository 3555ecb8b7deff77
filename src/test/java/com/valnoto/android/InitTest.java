/*
 * Checks what ValnoTo.init does on a first start and on later ones. Each test begins with
 * SdkState.restart. start runs init and idles the main looper so work posted there finishes, and
 * restart repeats both as a new process would while keeping the stored preferences. Each later
 * start therefore compares its arguments and the device with what earlier starts stored. queued
 * counts only the current start's messages, because every restart gives a new queue.
 */
package com.valnoto.android;

import static com.valnoto.android.SdkState.data;
import static com.valnoto.android.SdkState.prefs;
import static com.valnoto.android.SdkState.queued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.valnoto.android.location.LocationService;
import com.valnoto.android.messages.MessagePending;
import com.valnoto.android.messages.MessageType;
import com.valnoto.android.messages.sender.MessageSenderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        SdkState.restart();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void start(String appKey) {
        ValnoTo.init(activity, "123456789", appKey, "userKey");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new start of the app: its process and queue are new, its preferences stay. */
    private void restart(String appKey) throws Exception {
        SdkState.restart();
        start(appKey);
    }

    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        // A package with this name is installed only in the tests that take the Play services
        // path; the second test leaves it out.
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    @Test
    public void freshInstallStoresSettingsRegistersDeviceAndTokenAndStartsServices() throws Exception {
        installPlayServices();
        start("appKey");

        assertEquals("appKey", prefs().getString("APP_KEY"));
        assertEquals("userKey", prefs().getString("USER_KEY"));
        // With no other app offering an OpenUDID service, the UDID is a new one of 16 lowercase
        // hex characters, the %016x form OpenUDIDManager makes.
        assertTrue(prefs().getString("UDID").matches("[0-9a-f]{16}"));
        List<String> registration = data(MessageType.DEVICE_REGISTRATION);
        assertEquals("00000111", registration.get(0));
        assertEquals("3.3.7", registration.get(4));
        String token = ValnoTo.getGoogleRegistrationId();
        assertNotNull(token);
        assertEquals(token, data(MessageType.ASSOCIATE_TOKEN_WITH_ID).get(0));

        List<String> started = new ArrayList<>();
        // Peek then get drains the list of every start request, in the order the requests were
        // made.
        while (shadowOf(app).peekNextStartedService() != null)
            started.add(shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(started.contains(LocationService.class.getName()));
        assertTrue(started.contains(MessageSenderService.class.getName()));
    }

    @Test
    public void withoutPlayServicesTheOldRegistrationGivesTheToken() throws Exception {
        ValnoTo.init(activity, "123456789", "appKey", "userKey");
        // Without Play services the token only appears once the main looper has run.
        assertNull(ValnoTo.getGoogleRegistrationId());
        shadowOf(Looper.getMainLooper()).idle();

        String token = ValnoTo.getGoogleRegistrationId();
        assertNotNull(token);
        assertEquals(token, data(MessageType.ASSOCIATE_TOKEN_WITH_ID).get(0));
    }

    @Test
    public void laterStartsReactToChangedKeysVersionsAndSettings() throws Exception {
        installPlayServices();
        start("appKey");
        String firstUdid = prefs().getString("UDID");
        String firstToken = ValnoTo.getGoogleRegistrationId();

        // same keys, nothing changed: nothing is registered again
        restart("appKey");
        assertEquals(0, queued(MessageType.DEVICE_REGISTRATION).size());
        assertEquals(0, queued(MessageType.ASSOCIATE_TOKEN_WITH_ID).size());
        assertEquals(0, queued(MessageType.CHANGE_INFO).size());

        // app updated: only a new token, and the new version reported
        prefs().put("BUNDLE_VERSION", "3.0");
        prefs().commit();
        restart("appKey");
        assertEquals(firstUdid, prefs().getString("UDID"));
        assertEquals(0, queued(MessageType.DEVICE_REGISTRATION).size());
        assertEquals(1, queued(MessageType.ASSOCIATE_TOKEN_WITH_ID).size());
        // The update gets a new token and one new ASSOCIATE_TOKEN_WITH_ID, but the UDID and the
        // device registration stay.
        assertNotEquals(firstToken, ValnoTo.getGoogleRegistrationId());
        // CHANGE_INFO data is the key name, the new value and an empty third field.
        assertEquals(Arrays.asList("DB_BUNDLE_VERSION", "3.3.7", ""), data(MessageType.CHANGE_INFO));

        // device settings changed: each one reported
        for (String key : new String[] {"LANGUAGE", "COUNTRY", "TIMEZONE", "DEVICE_VERSION", "SDK_VERSION"})
            prefs().put(key, "old");
        prefs().commit();
        restart("appKey");
        List<String> changed = new ArrayList<>();
        for (MessagePending mp : queued(MessageType.CHANGE_INFO))
            changed.add(mp.getMessageData().get(0));
        assertEquals(Arrays.asList("DB_LANGUAGE", "DB_COUNTRY", "DB_TIME_ZONE", "DB_OS_VERSION", "DB_SDK_VERSION"), changed);

        // keys changed: the device is registered again
        restart("otherAppKey");
        assertEquals(1, queued(MessageType.DEVICE_REGISTRATION).size());
        assertEquals(1, queued(MessageType.ASSOCIATE_TOKEN_WITH_ID).size());
        assertEquals("otherAppKey", prefs().getString("APP_KEY"));

        // a null argument is refused
        SdkState.restart();
        assertThrows(IllegalArgumentException.class, () -> ValnoTo.init(activity, "123456789", null, "userKey"));
    }
}
