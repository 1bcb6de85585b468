package com.selsavik.androidstdlib.location;

import android.app.PendingIntent;
import android.location.LocationManager;

/**
 * Requests passive location updates in the way the platform supports.
 *
 * @see PlatformSpecificImplementationFactory#getLocationUpdateRequester(LocationManager)
 */
public abstract class LocationUpdateRequester {

	protected LocationManager locationManager;

	protected LocationUpdateRequester(LocationManager locationManager) {
		this.locationManager = locationManager;
	}

	/**
	 * Registers the PendingIntent for passive provider updates.
	 *
	 * @param time minimum time between updates in ms
	 * @param distance minimum distance between updates in meters
	 */
	public abstract void requestPassiveLocationUpdates(long time, long distance, PendingIntent pendingIntent);

}
