/*
 * Exercises geofence download, storage and crossing against a local HTTPS server and the shared
 * SDK state. The server records each request path in requested and replies with whatever status
 * and body the test last set, so each step of the first test sets answer or status before
 * reporting a location. Events are read from the message queue as code:id pairs, 1 on entering and
 * 2 on leaving. The queue is emptied after each read, so every assertion sees only the events of
 * one step.
 */
package com.valnoto.android.geofences;

import static com.valnoto.android.SdkState.at;
import static com.valnoto.android.SdkState.prefs;
import static com.valnoto.android.SdkState.queue;
import static com.valnoto.android.SdkState.queued;
import static com.valnoto.android.SdkState.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.valnoto.android.SdkState;
import com.valnoto.android.location.LocationService;
import com.valnoto.android.messages.MessagePending;
import com.valnoto.android.messages.MessageType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class GeofencesTest {

    private Application app;
    /**
     * answer and status are set by the test thread and read by the server's handler thread, hence
     * volatile; status stays 200 until the failed-download step sets 500.
     */
    private volatile String answer;
    private volatile int status = 200;
    private final List<String> requested = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkState.restart();
        app = RuntimeEnvironment.getApplication();
    }

    /** The geofence events queued since the last call, as "code:id". */
    private List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (MessagePending mp : queued(MessageType.GEO_EVENT))
            events.add(mp.getMessageData().get(0) + ":" + mp.getMessageData().get(1));
        // Draining after reading keeps the events of one step out of the next; getBloking is only
        // called while messages remain, so the loop does not block on an empty queue.
        while (queue().size() > 0)
            queue().getBloking();
        return events;
    }

    /**
     * Serves TLS on loopback port 443 with the key pair loaded from the PKCS12 file, building the
     * context with the Conscrypt provider; the caller must stop the server, which the test does in
     * a finally block.
     */
    private HttpsServer geofenceServer() throws Exception {
        char[] password = "valnoto".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/geo-server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every path gets the same reply, and the path is recorded before replying, so requested
        // grows even when the status is 500.
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            byte[] body = answer.getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void geofencesAreDownloadedStoredAndCrossed() throws Exception {
        prefs().put("APP_KEY", "appKey");
        prefs().put("GEOFENCING_ENABLED", true);
        prefs().commit();
        HttpsServer server = geofenceServer();
        try {
            Robolectric.buildService(LocationService.class).create();

            // none stored: downloaded, stored with their hash, and the location checked against them
            answer = "{\"geofences\":[{\"loc_key\":7,\"lat\":40.0,\"long\":-3.0,\"radius\":500}]}";
            // With nothing stored, the request path ends in the fixed zeros segment. The stored
            // hash is the CRC32 of loc_key, lat, long and radius joined as text: 7, 40.0, -3.0 and
            // 500 give the input traced on the next lines.
            report(at(40.0, -3.0));
            CRC32 crc = new CRC32();
            crc.update("740.0-3.0500".getBytes());
            String hash = String.valueOf(crc.getValue());
            assertEquals(Arrays.asList("/apps/appKey/geofences/00000000"), requested);
            assertEquals(hash, prefs().getString("GEOFENCES_HASH"));
            assertEquals(Arrays.asList("1:7"), events());

            // stored: no download, a location outside leaves
            report(at(41.0, -3.0));
            assertEquals(1, requested.size());
            assertEquals(Arrays.asList("2:7"), events());

            // a silent push asked for a new list, the server has no change: the stored list is used
            prefs().put("GEOFENCES_NEED_TO_UPDATE", true);
            prefs().commit();
            answer = "{}";
            // The path now carries the stored hash; an empty JSON object keeps the stored list, so
            // the location at the centre enters again and the update flag is cleared.
            report(at(40.0, -3.0));
            assertEquals("/apps/appKey/geofences/" + hash, requested.get(1));
            assertEquals(Arrays.asList("1:7"), events());
            assertFalse(prefs().getBoolean("GEOFENCES_NEED_TO_UPDATE"));

            // a failed download asks for the list again at the next location
            prefs().put("GEOFENCES_NEED_TO_UPDATE", true);
            prefs().commit();
            // The request is still made and recorded, but after the 500 reply the flag stays set
            // and the stored hash is kept.
            status = 500;
            answer = "error";
            report(at(40.001, -3.0));
            assertEquals(3, requested.size());
            assertTrue(prefs().getBoolean("GEOFENCES_NEED_TO_UPDATE"));
            assertEquals(hash, prefs().getString("GEOFENCES_HASH"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void updateQueuesOnlyChangesOfStateByBandAndRadius() throws Exception {
        // Geofence 2 lies far from every reported location and never raises an event. At latitude
        // 40, a thousandth of a degree of longitude is about 85 m, so -3.002 is about 170 m from
        // the centre, inside 500 m, while -2.99 is about 850 m away yet still within the latitude
        // band.
        SQLiteGeofences stored = new SQLiteGeofences(app);
        stored.addGeofence(1, 40.0, -3.0, 500);
        stored.addGeofence(2, 10.0, 10.0, 500);
        GeofencesManager manager = new GeofencesManager(app);

        manager.update(at(40.0, -3.002), queue());
        assertEquals("within the radius", Arrays.asList("1:1"), events());
        manager.update(at(40.0, -3.0), queue());
        assertEquals("still inside", Arrays.asList(), events());
        manager.update(at(40.0, -2.99), queue());
        assertEquals("in the latitude band, beyond the radius", Arrays.asList("2:1"), events());
        manager.update(at(40.0, -2.99), queue());
        assertEquals("still outside", Arrays.asList(), events());
        // Back at the centre re-enters geofence 1; then 40.01 is about 1.1 km north, beyond the
        // band, so these two calls give an entry and a leave.
        manager.update(at(40.0, -3.0), queue());
        manager.update(at(40.01, -3.0), queue());
        assertEquals("outside the latitude band", Arrays.asList("1:1", "2:1"), events());
    }
}
