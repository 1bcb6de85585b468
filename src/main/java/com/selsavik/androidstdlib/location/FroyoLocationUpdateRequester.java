package com.selsavik.androidstdlib.location;

import android.app.PendingIntent;
import android.location.LocationManager;

/**
 * Requests passive location updates through the "passive" provider, using the
 * fixed passive time and distance limits.
 */
public class FroyoLocationUpdateRequester extends LocationUpdateRequester {

	public FroyoLocationUpdateRequester(LocationManager locationManager) {
		super(locationManager);
	}

	/**
	 * The time and distance arguments are ignored; updates always use PASSIVE_MAX_TIME and
	 * PASSIVE_MAX_DISTANCE from LocationConstants.
	 */
	@Override
	public void requestPassiveLocationUpdates(long time, long distance, PendingIntent pendingIntent) {
		locationManager.requestLocationUpdates("passive", LocationConstants.PASSIVE_MAX_TIME, LocationConstants.PASSIVE_MAX_DISTANCE, pendingIntent);
	}

}
