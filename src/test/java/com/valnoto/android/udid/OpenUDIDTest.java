/*
 * Tests the OpenUDID exchange between apps using Robolectric's package manager and service
 * bindings. Our OpenUDIDService replies to a transaction with the int it was sent and the stored
 * UDID. The sync helper asks every other app's service the same way and checks that one UDID
 * reaches the listener on the main looper. The answers decide which UDID is kept.
 */
package com.valnoto.android.udid;

import static com.valnoto.android.SdkState.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.valnoto.android.SdkState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenUDIDTest {

    private Application app;
    private final List<String> given = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkState.restart();
        app = RuntimeEnvironment.getApplication();
    }

    /** Another installed app whose OpenUDID service answers with the given binder. */
    private void installOtherApp(String packageName, IBinder service) {
        // Registers a service for the org.OpenUDID.GETUDID action and binds any intent for that
        // component to the given binder.
        ComponentName name = new ComponentName(packageName, packageName + ".OpenUDIDService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter("org.OpenUDID.GETUDID"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, service);
    }

    private String sync() {
        OpenUDIDManager.sync(app, (ctx, udid) -> given.add(udid));
        // The first check shows the listener did not run inside sync; idling the main looper then
        // runs it, exactly once.
        assertTrue("the listener runs on the main thread, later", given.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, given.size());
        return given.get(0);
    }

    private static IBinder answering(final String udid, final boolean echo) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // A peer that echoes the int it received gives a valid reply; adding one makes a
                // reply that fails that check.
                reply.writeInt(echo ? data.readInt() : data.readInt() + 1);
                reply.writeString(udid);
                return true;
            }
        };
    }

    @Test
    public void ourUdidIsAnsweredAndTheOneAnotherAppHoldsIsAdopted() throws Exception {
        prefs().put("UDID", "00c0ffee00c0ffee");
        prefs().commit();
        IBinder ours = Robolectric.buildService(OpenUDIDService.class).create().get().onBind(new Intent());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // 4242 is only a value to be echoed; the data position is rewound before the transaction,
        // and the reply's before reading.
        data.writeInt(4242);
        data.setDataPosition(0);
        ours.transact(1, data, reply, 0);
        reply.setDataPosition(0);
        assertEquals(4242, reply.readInt());
        assertEquals("00c0ffee00c0ffee", reply.readString());

        // The other app's UDID replaces the one stored here.
        installOtherApp("org.other.app", answering("5555555555555555", true));
        assertEquals("5555555555555555", sync());
    }

    @Test
    public void aNewUdidWithoutAnswersElseTheOneMostAppsGive() throws Exception {
        // With no other app installed, a new UDID of 16 lowercase hex digits is made.
        String made = sync();
        assertTrue(made.matches("[0-9a-f]{16}"));
        given.clear();

        installOtherApp("org.app.one", answering("1111111111111111", true));
        installOtherApp("org.app.two", answering("2222222222222222", true));
        installOtherApp("org.app.three", answering("2222222222222222", true));
        // Only echoed replies count: 2222 has two votes against one for 1111, while counting the
        // two apps that do not echo would give 1111 three and change the result.
        installOtherApp("org.app.four", answering("1111111111111111", false));
        installOtherApp("org.app.five", answering("1111111111111111", false));
        assertEquals("2222222222222222", sync());
    }
}
