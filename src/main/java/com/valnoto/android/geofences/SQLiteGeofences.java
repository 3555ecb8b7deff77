/*
 * Stores geofences in a SQLite "geofences" table with columns _id, latitude, longitude, radius and
 * inside, through the shared SQLiteManager that the constructor initialises with a SQLiteHelper.
 * updateGeofences replaces the table contents with a server list while keeping the inside flag of
 * fences that remain, setInside records entries and exits, and getGeofences turns rows back into
 * Geofence objects. Each method that opens the database through SQLiteManager closes it through
 * SQLiteManager before returning.
 */
package com.valnoto.android.geofences;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.valnoto.android.data.SQLite.SQLiteHelper;
import com.valnoto.android.data.SQLite.SQLiteManager;
import com.valnoto.android.data.preferences.PrefsManager;

import java.util.ArrayList;

/* This is the intermediate class that manages the geofences with SQLite */
public class SQLiteGeofences {

    /* Constants */
    private static final String TAG = "SQLiteGeofences";

    /* Member fields */
    private PrefsManager prefs;

    /* Constructor */
    public SQLiteGeofences(Context ctx) {
        prefs = PrefsManager.getInstance(ctx);
        SQLiteManager.initializeInstance(new SQLiteHelper(ctx));
    }

    /* Add geofence to SQLite DB */
    public long addGeofence(int id, double latitude, double longitude, int radius) {
        return addGeofence(id, latitude, longitude, radius, false);
    }
    public long addGeofence(int id, double latitude, double longitude, int radius, boolean inside) {
        // Stays -1 if the insert throws; db.insert itself also returns -1 when it fails.
        long result = -1;
        SQLiteDatabase db = SQLiteManager.getInstance().openDatabase();

        try {
            ContentValues cv = new ContentValues();
            cv.put("_id", id);
            cv.put("latitude", latitude);
            cv.put("longitude", longitude);
            cv.put("radius", radius);
            cv.put("inside", inside);

            result = db.insert("geofences", null, cv);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            SQLiteManager.getInstance().closeDatabase();
        }

        return result;
    }

    /**
     * Upserts every server geofence in one transaction, then deletes rows whose _id is not in the
     * list. Example: server ids 3 and 7 give the clause "_id not in (3,7)"; an empty list leaves
     * the clause null, which deletes every row.
     */
    public void updateGeofences(ArrayList<ContentValues> geofencesFromServer) {
        ArrayList<Integer> idsFromServer = new ArrayList<Integer>(geofencesFromServer.size());
        SQLiteDatabase db = SQLiteManager.getInstance().openDatabase();
        db.beginTransaction();

        try {
            for (int i = 0; i < geofencesFromServer.size(); i++) {
                ContentValues geofence = geofencesFromServer.get(i);
                // The id is taken before updateGeofence, which removes "_id" from the values of a
                // geofence that already exists.
                idsFromServer.add(geofence.getAsInteger("_id"));
                updateGeofence(geofence, db);
            }

            // Any exception skips this, so endTransaction rolls back every upsert made by this
            // call.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        // Delete the geofences that are not in the server response
        String whereDelClause = null;
        if (geofencesFromServer.size() > 0) {
            String whereValues = listOfValues(idsFromServer);
            whereDelClause = new StringBuilder()
                    .append("_id").append(" not in (").append(whereValues).append(")")
                    .toString();
        }

        try {
            // Runs after the transaction has ended, so the delete is applied even when the upserts
            // were rolled back.
            int deletedRows = db.delete("geofences", whereDelClause, null);
            log(deletedRows + " geofences deleted in SQLite");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        SQLiteManager.getInstance().closeDatabase();
    }

    /**
     * Sets the inside flag on all listed ids with one UPDATE and returns the number of rows
     * changed, or -1 for a null or empty list or a database error.
     */
    public int setInside(boolean newState, ArrayList<Integer> ids) {
        if (ids == null || ids.size() == 0)
            return -1;

        int result = -1;
        SQLiteDatabase db = SQLiteManager.getInstance().openDatabase();

        try {
            ContentValues cv = new ContentValues();
            cv.put("inside", newState);
            String whereValues = listOfValues(ids);
            String whereClause = new StringBuilder()
                .append("_id").append(" in (").append(whereValues).append(")")
                .toString();

            result = db.update("geofences", cv, whereClause, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            SQLiteManager.getInstance().closeDatabase();
        }

        return result;
    }

    /* Return all the geofences in SQLite */
    public ArrayList<Geofence> getGeofences() {
        SQLiteDatabase db = SQLiteManager.getInstance().openDatabase();
        Cursor cursor = db.query("geofences", null, null, null, null, null, null);
        ArrayList<Geofence> geofences = new ArrayList<Geofence>(cursor.getCount());

        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                int radius = cursor.getInt(cursor.getColumnIndex("radius"));
                // The flag is stored as an integer; only 1 reads as inside.
                boolean inside = cursor.getInt(cursor.getColumnIndex("inside")) == 1;
                geofences.add(new Geofence(id, latitude, longitude, radius, inside));
            } while (cursor.moveToNext());
        }
        cursor.close();
        SQLiteManager.getInstance().closeDatabase();

        return geofences;
    }

    /** Insert OR Update a geofence **/
    private long updateGeofence(ContentValues geofence, SQLiteDatabase db) {
        long result = -1;

        try {
            geofence.put("inside", false);
            result = db.insertOrThrow("geofences", null, geofence);
        } catch(SQLiteConstraintException e) { /* If the field already exists then do an Update instead of an Insert */
            int id = geofence.getAsInteger("_id");
            geofence.remove("_id");
            geofence.remove("inside");
            result = db.update("geofences", geofence, "_id" + " = " + id, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Joins the ids with commas, so [3, 7, 12] becomes "3,7,12"; the list must hold at least one
     * element because get(0) is read unconditionally, and both callers check this first.
     */
    private String listOfValues(ArrayList<Integer> values) {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append(values.get(0));
        for (int i = 1; i < values.size(); i++) {
            strBuilder.append(",").append(values.get(i));
        }

        return strBuilder.toString();
    }

    private void log(String theMessage) {
        if (prefs.getBoolean("LOG"))
            Log.d(TAG, theMessage);
    }
}
