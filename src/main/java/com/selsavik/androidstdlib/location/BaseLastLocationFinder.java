package com.selsavik.androidstdlib.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * What the platform specific {@link LastLocationFinder}s share: the choice of the best last known
 * fix and the listener that takes one fresh update.
 */
abstract class BaseLastLocationFinder implements LastLocationFinder {

	protected LocationManager locationManager;
	protected Criteria criteria;
	protected LocationListener locationListener;

	/**
	 * Passes the first fresh fix on to the listener and stops listening.
	 */
	protected LocationListener singleUpdateListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (locationListener != null && location != null) {
				locationListener.onLocationChanged(location);
			}
			locationManager.removeUpdates(singleUpdateListener);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	protected BaseLastLocationFinder(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	}

	/**
	 * Asks for one fresh location update that goes to {@link #singleUpdateListener}.
	 */
	protected abstract void requestSingleUpdate();

	@Override
	public Location getLastBestLocation(int minDistance, long minTime) {
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;

		// The most accurate fix taken after minTime wins; without one, the newest fix.
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();
				if (time > minTime && accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				} else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
					bestResult = location;
					bestTime = time;
				}
			}
		}

		// Too old or too coarse: ask for one fresh update for the listener.
		if (locationListener != null && (bestTime < minTime || bestAccuracy > minDistance)) {
			requestSingleUpdate();
		}
		return bestResult;
	}

	@Override
	public void setChangedLocationListener(LocationListener locationListener) {
		this.locationListener = locationListener;
	}

	@Override
	public void cancel() {
		locationManager.removeUpdates(singleUpdateListener);
	}

}
