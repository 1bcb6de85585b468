package com.selsavik.androidstdlib.location;

import android.location.Location;
import android.os.Build;

/**
 * Holds constances that give developer some control over the location buisness
 * logic.
 * 
 */
public class LocationConstants {

	/**
	 * If <code>true</code> location updates will be stopped when the user exist
	 * the app by hitting the back or the home button.
	 */
	public static final boolean DISABLE_PASSIVE_LOCATION_WHEN_USER_EXIT = false;

	/**
	 * If <code>true</code>, the OnLocationChanged Events are passed down from
	 * within an activity
	 */
	public static final boolean USE_GPS_WHEN_ACTIVITY_VISIBLE = true;


	/**
	 * The maximum time the app will always receive {@link Location} updates
	 * from passive providers. This must be set to an high number to ensure that
	 * the app will always receive {@link Location} updates.
	 */
	public static final long PASSIVE_MAX_TIME = 15 * 60 * 1000;

	/**
	 * The maximum distance the app will always receive LocationI updates from passive
	 * providers. This must be set to an high number to ensure that the app will
	 * always receive {@link Location} updates.
	 */
	public static final int PASSIVE_MAX_DISTANCE = 150;

	// <Active Location Constants>

	/**
	 * The maximum time before the an update request is sent to the LocationManager.
	 * The shorter the duration the more accurate the location but this comes at the costs of
	 * increased power consumption.
	 */
	public static final long MAX_TIME = 15 * 60 * 1000;
	/**
	 * The minimum distance before the an update request is sent to the
	 * LocationManager. The shorter the duration the more accurate the location
	 * but this comes at the costs of increased power consumption.
	 */
	public static final int MAX_DISTANCE = 150;

	/**
	 * The default radius that is used to define a bounding box when a new
	 * Location is received.
	 */
	public static final int DEFAULT_RADIUS = 300;

	/**
	 * States that indicates that the last user has driven to far to get the
	 * same result as the last time. This indicates that the available details
	 * should be updates.
	 */
	public static final long MAX_DETAILS_UPDATE_LATENCY = 24 * 60 * 60 * 1000;

	/**
	 * Keys match by string value, not by constant name, and the last three values read
	 * LAST_LIST_UPDATE; code reading these keys elsewhere must use the values.
	 */
	public static final String SP_KEY_FOLLOW_LOCATION_CHANGES = "SP_KEY_FOLLOW_LOCATION_CHANGES";
	public static final String SP_KEY_LAST_UPDATE_LAT = "SP_KEY_LAST_LIST_UPDATE_LAT";
	public static final String SP_KEY_LAST_UPDATE_LNG = "SP_KEY_LAST_LIST_UPDATE_LNG";
	public static final String SP_KEY_LAST_UPDATE_TIME = "SP_KEY_LAST_LIST_UPDATE_TIME";

	// </Active Location Constants>

	public static final String EXTRA_KEY_TIME_STAMP = "time_stamp";
	/**
	 * Extra keys are matched by value on both the writing and reading side, so changing a value
	 * breaks lookups of data put under the old key.
	 */
	public static final String EXTRA_KEY_IN_BACKGROUND = "EXTRA_KEY_IN_BACKGROUND";
	public static final String EXTRA_KEY_FORCEREFRESH = "force_refresh";
	public static final String EXTRA_KEY_ID = "id";
	public static final String EXTRA_KEY_REFERENCE = "reference";
	public static final String EXTRA_KEY_LOCATION = "location";
	public static final String EXTRA_KEY_RADIUS = "radius";

	public static final String ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED = "com.selsavik.android.active_location_update_provider_disabled";

	/**
	 * Provider name given to locations built by createLocation, so they can be told apart from
	 * real provider fixes by comparing getProvider().
	 */
	public static final String CONSTRUCTED_LOCATION_PROVIDER = "CONSTRUCTED_LOCATION_PROVIDER";


	/**
	 * Builds a Location from float coordinates widened to double. A float keeps about 7
	 * significant digits: near 48 degrees the step is about 4e-6 degrees, roughly 0.4 m. Time,
	 * accuracy and other fields are left unset.
	 */
	public static Location createLocation(float lat, float lon) {
		final Location location = new Location(CONSTRUCTED_LOCATION_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}

	/**
	 * <code>True<code> if Eclair or higher is supported.
	 */
	public static final boolean SUPPORTS_ECLAIR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	/**
	 * <code>True<code> if Froyo or higher is supported.
	 */
	public static final boolean SUPPORTS_FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	/**
	 * <code>True<code> if Gingerbread or higher is supported.
	 */
	public static final boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	/**
	 * <code>True<code> if Honeycomb or higher is supported.
	 */
	public static final boolean SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

}
