/*
 * Registers a PendingIntent with the passive provider, which reports fixes that other requests
 * cause, passing the caller's minimum time and distance through unchanged.
 */
package com.selsavik.androidstdlib.location;

import android.app.PendingIntent;
import android.location.LocationManager;

/**
 * Requests passive location updates with the given time and distance.
 */
public class GingerbreadLocationUpdateRequester extends LocationUpdateRequester {

	public GingerbreadLocationUpdateRequester(LocationManager locationManager) {
		super(locationManager);
	}

	@Override
	public void requestPassiveLocationUpdates(long time, long distance, PendingIntent pendingIntent) {
		// The long distance widens to the float parameter, so 25 arrives as 25 meters.
		locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, time, distance, pendingIntent);
	}

}
