package com.selsavik.androidstdlib.location;

import android.location.Location;
import android.location.LocationListener;

/**
 * Interface for classes retrieving last know location information.
 */
public interface LastLocationFinder {
	
	/**
	 * Returns the most accurate and timely previously detected Location  based on parameters
	 * @param minDistance the minimum accuracy in meters for which location information will be accepted
	 * @param minTime the oldest time in ms the location fix can be
	 * @return the most accurate and/or timely previously detected location
	 */
	Location getLastBestLocation(int minDistance, long minTime);
	
	/**
	 * Sets a listener that is notified if the location changes
	 * @param locationListener the listener to notify
	 */
	void setChangedLocationListener(LocationListener locationListener);
	
	/**
	 * Stop the location update
	 */
	public void cancel();

}
