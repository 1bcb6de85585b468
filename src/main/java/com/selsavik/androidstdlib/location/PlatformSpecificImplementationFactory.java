package com.selsavik.androidstdlib.location;

import android.content.Context;
import android.location.LocationManager;

/**
 * Factory class for creating the correct platform specific implementation of
 * supported interfaces.
 * 
 */
public class PlatformSpecificImplementationFactory {

	/**
	 * @return A {@link LastLocationFinder} that suits the needs of current OS
	 *         version.
	 * @see GingerbreadLastLocationFinder
	 * @see LegacyLastLocationFinder
	 */
	public static LastLocationFinder getLastLocationFinder(final Context context) {
		// Chosen by the API level of the running device: Gingerbread (API 9) and later get the
		// Gingerbread finder, older versions the legacy one.
		return LocationConstants.SUPPORTS_GINGERBREAD ? new GingerbreadLastLocationFinder(context) : new LegacyLastLocationFinder(context);
	}

	/**
	 * @return A {@link LocationUpdateRequester} that suits the needs of current
	 *         OS version.
	 * @see GingerbreadLocationUpdateRequester
	 * @see FroyoLocationUpdateRequester
	 */
	public static LocationUpdateRequester getLocationUpdateRequester(LocationManager locationManager) {
		// Older devices get the Froyo requester, which relies on the passive provider.
		return LocationConstants.SUPPORTS_GINGERBREAD ? new GingerbreadLocationUpdateRequester(locationManager)
				: new FroyoLocationUpdateRequester(locationManager);
	}

}
