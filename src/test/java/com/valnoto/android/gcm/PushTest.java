/*
 * Checks how GCMIntentService handles pushes. A valid push gives a read receipt, a notification
 * and a broadcast; a disabled, incomplete or repeated one gives nothing; a silent one sets a
 * geofence flag; and opening the notification is checked as well. deliver goes through
 * GCMBroadcastReceiver as Android would, while handle calls the service directly with no receiver
 * and no wake lock. setUp turns on notifications and the default notification and registers a
 * receiver that keeps each NOTIFICATION_RECEIVED broadcast in received.
 */
package com.valnoto.android.gcm;

import static com.valnoto.android.SdkState.data;
import static com.valnoto.android.SdkState.prefs;
import static com.valnoto.android.SdkState.queued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    private NotificationManager notificationManager;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkState.restart();
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        prefs().put("NOTIFICATIONS_ENABLED", true);
        prefs().put("DEFATUL_PUSH_NOTIFICATION", true);
        prefs().commit();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.valnoto.android.gcm.NOTIFICATION_RECEIVED"));
    }

    /**
     * A null id or text leaves that extra out; web and sound are always added.
     */
    private static Intent push(String id, String text) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.valnoto.android");
        if (id != null)
            push.putExtra("msg_id", id);
        if (text != null)
            push.putExtra("text", text);
        return push.putExtra("web", "https://valnoto.example/offer").putExtra("sound", "default");
    }

    /** What Android does with the push: the receiver gets it, then the service it started handles it. */
    private void deliver(Intent push) {
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must have started GCMIntentService through the intent's component, which is
        // checked before the service is built with that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void handle(Intent push) {
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
    }

    private int readReceipts() throws Exception {
        return queued(MessageType.READ_RECEIPT).size();
    }

    @Test
    public void pushIsReceiptedShownAndBroadcast() throws Exception {
        deliver(push("42", "Hello"));

        assertEquals("42", data(MessageType.READ_RECEIPT).get(0));
        // The default notification is posted with id Integer.MIN_VALUE and the title ValnoTo.
        Notification shown = shadowOf(notificationManager).getNotification(Integer.MIN_VALUE);
        assertEquals("Hello", shadowOf(shown).getContentText());
        assertEquals("ValnoTo", shadowOf(shown).getContentTitle());
        assertEquals(1, received.size());
        assertEquals("Hello", received.get(0).getStringExtra("text"));
        // The wake lock taken by the receiver is released once the service has handled the push.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pushesThatAreDroppedAndSilentPushes() throws Exception {
        prefs().put("NOTIFICATIONS_ENABLED", false);
        prefs().commit();
        handle(push("1", "disabled"));
        prefs().put("NOTIFICATIONS_ENABLED", true);
        prefs().commit();
        handle(push(null, "no id"));
        handle(push("2", null));
        // A disabled setting, a missing id or a missing text each drop the push before any read
        // receipt is made.
        assertEquals(0, readReceipts());

        handle(push("3", "first"));
        handle(push("3", "repeated"));
        // The second push with id 3 is dropped, leaving one receipt and one notification in all.
        assertEquals(1, readReceipts());
        assertEquals(1, shadowOf(notificationManager).size());

        prefs().put("GEOFENCES_HASH", "1234");
        prefs().commit();
        Intent silent = new Intent().putExtra("silentNot", "updateGeofences");
        // A silent push compares its hash with GEOFENCES_HASH: the same 1234 leaves the flag
        // false, 5678 sets it, and neither adds a receipt.
        handle(new Intent(silent).putExtra("hash", "1234"));
        assertFalse(prefs().getBoolean("GEOFENCES_NEED_TO_UPDATE"));
        handle(new Intent(silent).putExtra("hash", "5678"));
        assertTrue(prefs().getBoolean("GEOFENCES_NEED_TO_UPDATE"));
        assertEquals(1, readReceipts());
    }

    @Test
    public void notificationSettingsAreReportedAndDecideWhatIsShown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The ValnoTo calls below run against the SDK started here.
        ValnoTo.init(activity, "123456789", "appKey", "userKey");

        ValnoTo.disableNotifications();
        assertFalse(ValnoTo.isNotificationsEnabled());
        assertEquals(Arrays.asList("DB_PUSH_DISABLED", "1", ""), data(MessageType.CHANGE_INFO));
        // Setting a value it already has reports nothing: two disables and two enables give two
        // CHANGE_INFO messages, with 1 for disabled and 0 for enabled.
        ValnoTo.disableNotifications();
        ValnoTo.enableNotifications();
        ValnoTo.enableNotifications();
        assertTrue(ValnoTo.isNotificationsEnabled());
        assertEquals(2, queued(MessageType.CHANGE_INFO).size());
        assertEquals(Arrays.asList("DB_PUSH_DISABLED", "0", ""), data(MessageType.CHANGE_INFO));

        ValnoTo.disableDefaultNotification();
        assertFalse(ValnoTo.isDefaultNotificationEnabled());
        handle(push("7", "not shown"));
        // With the default notification off nothing is shown, but the broadcast is still sent.
        assertEquals(0, shadowOf(notificationManager).size());
        assertEquals(1, received.size());
        ValnoTo.enableDefaultNotification();
        assertTrue(ValnoTo.isDefaultNotificationEnabled());
        handle(push("8", "shown"));
        assertEquals(1, shadowOf(notificationManager).size());
    }

    @Test
    public void openingTheNotificationEndsTheSessionAndStartsTheApp() throws Exception {
        // A launcher activity is registered so the app has an activity to start when the
        // notification is opened.
        ComponentName launcher = new ComponentName(app, Activity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        prefs().put("APP_RUNNING", false);
        prefs().put("APP_SESSION_STATE", true);
        // An open session while the app is not running, with 65000 ms spent in the app.
        prefs().put("TIME_IN_APP", 65000L);
        prefs().commit();
        deliver(push("42", "Hello"));

        // Sends the notification's PendingIntent, as a tap on it would.
        shadowOf(notificationManager).getNotification(Integer.MIN_VALUE).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // 65000 ms is reported as 65 seconds, and the session is closed.
        assertEquals("65", data(MessageType.TIME_IN_APP).get(0));
        assertFalse(prefs().getBoolean("APP_SESSION_STATE"));
        // The opened push's id is stored.
        assertEquals("42", prefs().getString("NOTIFICATION_ID"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(launcher, opened.getComponent());
        // The push's extras are copied onto the intent that starts the launcher activity.
        assertEquals("Hello", opened.getStringExtra("text"));
        assertEquals("https://valnoto.example/offer", opened.getStringExtra("web"));
        assertEquals("default", opened.getStringExtra("sound"));
    }
}
