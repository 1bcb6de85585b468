/*
 * Converts pairs of locations or coordinates into a distance in meters and formats that distance
 * as display text. The coordinate overloads build Location objects with
 * LocationConstants.createLocation and pass them to the two-Location calculation, which yields NaN
 * when either end is null. The formatting methods turn NaN into a dash. Otherwise they pick a
 * meter or kilometer string resource and fill it with the rounded value through insertDistance.
 */
package com.selsavik.androidstdlib.utils.distance;

import android.content.Context;
import android.location.Location;

import com.selsavik.androidstdlib.R;
import com.selsavik.androidstdlib.location.LocationConstants;

/**
 * Auxiliary functions to work with distances.
 *
 */
public class DistanceUtils {

	private static final int ONE_KILOMETER = 1000;
	/**
	 * Returned in place of a number whenever the distance is NaN, for example when a location was
	 * null.
	 */
	private static final String NO_DISTANCE = "-";

	/**
	 * Calculates distance for 2 {@link Location}s.
	 * 
	 * @param startingPoint
	 * @param targetPoint
	 * 
	 * @return Returns distance or {@link Float#NaN} if a {@link Location} was <code>null</code>.
	 */
	public static float calculateDistance(Location startingPoint, Location targetPoint) {
		// Stays NaN unless both ends are present, so callers of getDistance get "-" rather than a
		// number.
		float distance = Float.NaN;
		
		if (startingPoint != null && targetPoint != null) {
			distance = startingPoint.distanceTo(targetPoint);
		}
		return distance;
	}
	

	public static float calculateDistance(Location startingPoint, long  targetLatitude, long  targetLongitude) {
		Location targetPoint = LocationConstants.createLocation(targetLatitude, targetLongitude);
		return calculateDistance(startingPoint, targetPoint);
	}

	public static float calculateDistance(long  startingLatitude, long  startingLongitude, long  targetLatitude, long  targetLongitude) {
		Location startingPoint = LocationConstants.createLocation(startingLatitude, startingLongitude);
		Location targetPoint = LocationConstants.createLocation(targetLatitude, targetLongitude);
		return calculateDistance(startingPoint, targetPoint);
	}

	
	public static String getDistance(Context context, float distance) {
		String distanceString = NO_DISTANCE;
		if (!Float.isNaN(distance)) {
			float newDistance = distance;
			int stringFormat = R.string.distance_meter;
			
			// The comparison is strict, so exactly 1000 m prints as "1000" meters. A distance of
			// 1500 m becomes 1.5, which insertDistance rounds to 2 kilometers.
			if (distance > ONE_KILOMETER) {
				newDistance /= ONE_KILOMETER;
				stringFormat = R.string.distance_kilometer;
			}
			
			distanceString = insertDistance(context, stringFormat, newDistance);
		}
		
		return distanceString;
	}

	public static String getDistance(Context context, Location startingPoint, long  targetLatitude, long  targetLongitude) {
		return getDistance(context, calculateDistance(startingPoint, targetLatitude, targetLongitude));
	}

	/**
	 * See {@link #getDistance(Context, float)}. Uses the short string formats.  
	 */
	public static String getDistanceShort(Context context, float distance) {
		String distanceString = NO_DISTANCE;
		
		if (!Float.isNaN(distance)) {
			int stringFormat = R.string.distance_meter_short;
			float newDistance = distance; 
			
			// Uses the same threshold as getDistance and differs only in the string resources
			// chosen.
			if (distance > ONE_KILOMETER) {
				stringFormat = R.string.distance_kilometer_short;
				newDistance /= ONE_KILOMETER;
			}
			distanceString = insertDistance(context, stringFormat, newDistance);
		}
		
		return distanceString;
	}

	public static String getDistanceShort(Context context, Location startingPoint, long  targetLatitude, long  targetLongitude) {
		return getDistanceShort(context, calculateDistance(startingPoint, targetLatitude, targetLongitude));
	}

	
	
	private static String insertDistance(Context context, int format, float distance) {
		// The resource string must take one integer argument. Math.round drops fractions, so 0.4
		// km prints as 0 and 2.6 m prints as 3.
		return String.format(context.getResources().getString(format), Integer.valueOf(Math.round(distance)));
	}
}
