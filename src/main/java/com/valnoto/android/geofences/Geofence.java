/*
 * Represents a circular geofence as an Android Location at its centre, so distances to it can be
 * measured with Location.distanceTo. The constructor also stores the latitudes one radius north
 * and south of the centre, which callers use as a cheap band check before measuring distance.
 */
package com.valnoto.android.geofences;

import android.location.Location;

public class Geofence extends Location {
	public int id;
    public int rad; // Radius in meters
    public boolean inside;
    public double topLat;
    public double bottomLat;

    /* Meters per degree of latitude */
    private static final double METERS_TO_DEGREE = 110575; // 1 Degree of latitude = 110.575 Meters

    public Geofence(int theId, double theLatitude, double theLongitude, int theRad) {
        this(theId, theLatitude, theLongitude, theRad, false);
    }
	
	public Geofence(int theId, double theLatitude, double theLongitude, int theRad, boolean isInside) {
        super("passive"); // Provider "passive"
		this.id = theId;
		this.setLatitude(theLatitude);
		this.setLongitude(theLongitude);
		this.rad = theRad;
        this.inside = isInside;

        //Calculate the top and bottom latitudes of the geofence
        double radInDegrees = rad / METERS_TO_DEGREE;
        // Example: a 500 m radius gives 500 / 110575 ≈ 0.00452 degrees, so a centre at 40.0 yields
        // a band from about 39.99548 to 40.00452.
        this.topLat = theLatitude + radInDegrees;
        this.bottomLat = theLatitude - radInDegrees;
	}

    @Override
    public String toString() {
        return new StringBuilder()
            .append("id: ").append(id)
            .append(", lat: ").append(getLatitude())
            .append(", lon: ").append(getLongitude())
            .append(", rad: ").append(rad)
            .append(", top/bottomLat ").append(topLat).append("/").append(bottomLat)
            .append(", INSIDE: ").append(inside)
        .toString();
    }
}
