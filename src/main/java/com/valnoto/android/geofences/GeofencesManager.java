/*
 * Turns location changes into queued GEO_EVENT enter and exit messages for server-defined
 * geofences kept in SQLite. downloadGeofencesFromServer fetches the list on a background task,
 * sending the hash of the last stored list so the server can answer "{}" when nothing changed,
 * stores any new list through SQLiteGeofences, and then runs update with the given location.
 * update reads every stored geofence, compares it with the location and its stored inside flag,
 * queues messages and writes the changed flags back.
 */
package com.valnoto.android.geofences;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.valnoto.android.data.preferences.PrefsManager;
import com.valnoto.android.messages.ByteOperations;
import com.valnoto.android.messages.MessageCreator;
import com.valnoto.android.messages.MessageQueue;
import com.valnoto.android.messages.MessageType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofencesManager {

	/* Constants */
	private static final String TAG = "GeofencesManager";
	
	/**
	 * The request path is this base, then the APP_KEY preference, "/geofences/", and the stored
	 * hash; see doInBackground.
	 */
	private static final String GEOFENCES_SERVER_URL = "https://geo.geofences.example/apps/"; // {end-point}/{app-Key}/geofences/{hash-number}
	/**
	 * Compared with the whole response body, so any other text, including an empty body from a
	 * failed request, is treated as a new geofence list.
	 */
	private static final String GEOFENCES_WITHOUT_CHANGES = "{}"; // Return from server when geofences didn't change
    /**
     * Keys read from each element of the response's "geofences" array in jsonToGeofences.
     */
    private static final String JSON_ID = "loc_key";
    private static final String JSON_LATITUDE = "lat";
    private static final String JSON_LONGITUDE = "long";
    private static final String JSON_RADIUS = "radius";


	/* Member fields */
    private SQLiteGeofences dbGeofences;
    private PrefsManager prefs;

    /**
     * Scratch lists reused by update; they are cleared at the start of every call, so they hold
     * only the latest call's result.
     */
    private ArrayList<Integer> zonesEntered = new ArrayList<Integer>();
    private ArrayList<Integer> zonesLeft = new ArrayList<Integer>();

    /* Constructor */
    public GeofencesManager(Context ctx) {
        dbGeofences = new SQLiteGeofences(ctx);
        prefs = PrefsManager.getInstance(ctx);
    }

    /**
     * A fence counts as entered when the location is within its radius and its stored flag is
     * false, and as left when the location is outside and the flag is true; fences whose flag
     * already matches produce nothing. Example: flag false, distance 120 m, radius 200 m gives one
     * enter message.
     */
    public void update(Location location, MessageQueue messageQueue) {
        double myLatitude = location.getLatitude();
        ArrayList<Geofence> myGeofences = getGeofencesFromSQLite();
        log(myGeofences.size() + " from SQLite.");
        zonesEntered.clear();
        zonesLeft.clear();

        for (Geofence currentGeofence : myGeofences) {
            // If the current latitude is outside the band, the location is farther than the radius
            // north or south, so distanceTo is skipped and the fence counts as outside.
            if (myLatitude <= currentGeofence.topLat && myLatitude >= currentGeofence.bottomLat) {
                if (location.distanceTo(currentGeofence) <= currentGeofence.rad) { // INSIDE
                    if (!currentGeofence.inside)
                        zonesEntered.add(currentGeofence.id);
                }
                else { // OUTSIDE
                    if (currentGeofence.inside)
                        zonesLeft.add(currentGeofence.id);
                }
            } else {
                if (currentGeofence.inside)
                    zonesLeft.add(currentGeofence.id);
            }
        }
        log("Zones entered: " + zonesEntered.size() + ", Zones left: " + zonesLeft.size());
        // All enter messages are queued before any exit message, each with its own timestamp and
        // the USERNAME preference.
        for (Integer geofenceId: zonesEntered) {
            messageQueue.add(MessageCreator.createMessagePending(
                    MessageType.GEO_EVENT,
                    MessageType.GeoEventType.ENTER.code,
                    String.valueOf(geofenceId),
                    MessageCreator.getTimestamp(),
                    prefs.getString("USERNAME")
            ));
        }

        for (Integer geofenceId: zonesLeft) {
            messageQueue.add(MessageCreator.createMessagePending(
                    MessageType.GEO_EVENT,
                    MessageType.GeoEventType.EXIT.code,
                    String.valueOf(geofenceId),
                    MessageCreator.getTimestamp(),
                    prefs.getString("USERNAME")
            ));
        }

        // Flags are written after the messages are queued, so the next call compares against the
        // new state and does not repeat these events.
        updateGeofencesInSQLite(zonesEntered, zonesLeft);
    }

    private void updateGeofencesInSQLite(ArrayList<Integer> zonesEntered, ArrayList<Integer> zonesLeft) {
        if (zonesEntered.size() == 0 && zonesLeft.size() == 0)
            return;

        dbGeofences.setInside(true, zonesEntered);
        dbGeofences.setInside(false, zonesLeft);
    }

    private ArrayList<Geofence> getGeofencesFromSQLite() {
        return dbGeofences.getGeofences();
    }

    /**
     * Concatenates id, latitude, longitude and radius of every geofence in list order and passes
     * the text to ByteOperations.getCRC32String; the same geofences in another order give
     * different text. The result becomes GEOFENCES_HASH and is sent with the next request.
     */
    private String createHash(ArrayList<ContentValues> newGeofences) {
        StringBuilder strBuilder = new StringBuilder();

        for (ContentValues geofence : newGeofences) {
            strBuilder.append(geofence.getAsString("_id"));
            strBuilder.append(geofence.getAsString("latitude"));
            strBuilder.append(geofence.getAsString("longitude"));
            strBuilder.append(geofence.getAsString("radius"));
        }

        return ByteOperations.getCRC32String(strBuilder.toString());
    }

    /* Gets the geofences from the server */
	public void downloadGeofencesFromServer(Location location, MessageQueue messageQueue) {
        // AsyncTask runs doInBackground off the main thread and onPostExecute on it afterwards, so
        // this method returns before anything is downloaded, stored or checked.
        new AsyncTask<Object, Void, String>() {
            private Location location;
            private MessageQueue messageQueue;

            @Override
            protected String doInBackground(Object... params) {
                // The arguments passed to execute are kept in the task's fields for use in
                // onPostExecute.
                location = (Location) params[0];
                this.messageQueue = (MessageQueue) params[1];

                String strURL;
                URL myURL = null;
                HttpURLConnection urlConnection = null;
                StringBuilder data = new StringBuilder();
                String appKey = prefs.getString("APP_KEY");
                String geofencesHash = prefs.getString("GEOFENCES_HASH");

                // With no stored hash yet, this fixed value is sent in its place.
                if (geofencesHash.isEmpty())
                    geofencesHash = "00000000";

                // Make the GET request to get the geofences data in JSON format
                try {
                    strURL = GEOFENCES_SERVER_URL + appKey + "/geofences/" + geofencesHash;
                    myURL = new URL(strURL);

                    urlConnection = (HttpURLConnection) myURL.openConnection();

                    urlConnection.setReadTimeout(10000); // 10 seconds
                    urlConnection.setConnectTimeout(15000); // 15 seconds

                    // getResponseCode performs the request; the body is read whatever the code,
                    // and getInputStream throws an IOException for error status codes, which
                    // leaves data empty.
                    log("Http request result code: " + urlConnection.getResponseCode());

                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader buffReader = new BufferedReader(new InputStreamReader(inputStream));

                    String aux;
                    while((aux = buffReader.readLine()) != null) {
                        data.append(aux);
                    }

                } catch (SocketTimeoutException ste) {
                    log("Socket time out trying to get the geofences");
                } catch (ConnectException ce) {
                    log("Connection refused trying to connect to URL: " + myURL);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    urlConnection.disconnect();
                }

                // After a caught failure this is whatever was read so far, often an empty string.
                return data.toString();
            }

            @Override
            protected void onPostExecute(String result) {

                // Save new geofences in DB and update the hash
                log("Geofences from server: " + result);
                if (result.equals(GEOFENCES_WITHOUT_CHANGES)) {
                    log("The geofences didn't changed in server, updating geofences with new location");
                    update(location, messageQueue);
                } else {
                    ArrayList<ContentValues> newGeofences = null;
                    try {
                        newGeofences = jsonToGeofences(result);
                        log(newGeofences.size() + " geofences from server");
                    } catch (JSONException e) {
                        log("Invalid JSON format from server");
                    }

                    // A parse failure, including one caused by an empty body, leaves newGeofences
                    // null: the stored list and hash are kept and GEOFENCES_NEED_TO_UPDATE is set
                    // instead.
                    if (newGeofences != null) {
                        // The hash is computed before updateGeofences because that call adds
                        // "inside" to, and may remove "_id" from, these same ContentValues
                        // objects.
                        String crcHash = createHash(newGeofences);
                        dbGeofences.updateGeofences(newGeofences);
                        prefs.put("GEOFENCES_HASH", crcHash);
                        prefs.apply();
                    } else {
                        prefs.put("GEOFENCES_NEED_TO_UPDATE", true);
                        prefs.apply();
                    }

                    log("Updating geofences with new location...");
                    // Runs after both a new list and a failed download, so events are still
                    // produced from whatever geofences are stored.
                    update(location, messageQueue);
                }
            }

            // Parses an object of the form {"geofences": [{loc_key, lat, long, radius}, ...]} into
            // rows keyed by the SQLite column names; a missing key or wrong type throws
            // JSONException and discards the whole list.
            private ArrayList<ContentValues> jsonToGeofences(String jsonStr) throws JSONException {
                JSONObject json = new JSONObject(jsonStr);
                JSONArray geofencesJson = json.getJSONArray("geofences");
                ArrayList<ContentValues> geofences = new ArrayList<ContentValues>();

                for (int i = 0; i < geofencesJson.length(); i++) {
                    JSONObject jsonGeofence = geofencesJson.getJSONObject(i);
                    ContentValues geofence = new ContentValues();

                    geofence.put("_id", jsonGeofence.getInt(JSON_ID));
                    geofence.put("latitude", jsonGeofence.getDouble(JSON_LATITUDE));
                    geofence.put("longitude", jsonGeofence.getDouble(JSON_LONGITUDE));
                    geofence.put("radius", jsonGeofence.getInt(JSON_RADIUS));
                    geofences.add(geofence);
                }

                return geofences;
            }
        }.execute(location, messageQueue);
	}

	/* Log messages */
	private void log(String theMessage) {
		// Debug output appears only when the LOG preference is true.
		if (prefs.getBoolean("LOG"))
			Log.d(TAG, theMessage);
	}

	// Verifies the host name with the platform's default verifier
    final static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
	};

    // SSL certificate checking with the platform's default trust managers
    @SuppressLint("TrulyRandom")
    private static void useDefaultTrustManagers() {
        // Builds a TLS context with trust managers from the platform's default key store and makes
        // its socket factory the process-wide default for HttpsURLConnection; any failure is only
        // printed.
        try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, tmf.getTrustManagers(), new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
                e.printStackTrace();
        }
	}
}
