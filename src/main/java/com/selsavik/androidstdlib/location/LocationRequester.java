/*
 * Keeps one best-known location for a caller: at start it seeds from a last known GPS fix, else a
 * network fix, if either is no more than five minutes old, then registers itself for updates from
 * the system LocationManager, GPS unless coarse and network when enabled. Later fixes replace the
 * held one under the rules in onLocationChanged, and each replacement goes to the optional
 * listener. Provider events and restart() re-run the same lookup and registration, and stop()
 * unregisters so a later restart can register again.
 */
package com.selsavik.androidstdlib.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Wrapper around Android Locationmanager, to avoid implementing this other
 * places
 */
public class LocationRequester implements LocationListener {

    /**
     * Distances are in metres and times in milliseconds, passed as the minimum distance and
     * interval to requestLocationUpdates.
     */
    private static final int GPS_PROVIDER_UPDATE_DISTANCE = 100;
    private static final int GPS_PROVIDER_UPDATE_TIME = 1000 * 60 * 5; // every
                                                                       // 5
                                                                       // minutes
    private static final int NETWORK_PROVIDER_UPDATE_DISTANCE = 200;
    private static final int NETWORK_PROVIDER_UPDATE_TIME = 1000 * 60 * 2; // every
                                                                           // 2
                                                                           // minutes

    private static final int GPS_STALE_TIME = 1000 * 60 * 5; // 5 minutes

    private LocationManager locationManager;
    /**
     * When true, GPS updates are never requested, only network ones.
     */
    private boolean coarse;
    private LocationListener listener;
    /**
     * Set once a registration is made so repeated requestUpdates calls do not register again;
     * stop() clears it.
     */
    private boolean requested;

    // use for accessing the best last known location
    private Location currentLocation;

    public LocationRequester(Context context) {
        this.start(context);
    }

    public LocationRequester(Context context, LocationListener listener) {
        this.listener = listener;
        this.start(context);
    }

    public LocationRequester(Context context, LocationListener listener, boolean coarseAccuracy) {
        this.coarse = coarseAccuracy;
        this.listener = listener;
        this.start(context);
    }

    /**
     * NaN, not zero, when nothing is held, so callers must test with Double.isNaN.
     */
    public double getLatitude() {
        return (this.currentLocation != null) ? this.currentLocation.getLatitude() : Double.NaN;
    }

    public Location getLocation() {
        return this.currentLocation;
    }

    public double getLongitude() {
        return (this.currentLocation != null) ? this.currentLocation.getLongitude() : Double.NaN;
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (this.currentLocation == null) {
            this.setLocation(loc);
        } else {
            // A GPS fix always replaces the held one, even if its timestamp is older.
            if (loc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                this.setLocation(loc);
            } else if (loc.getTime() - this.currentLocation.getTime() > LocationRequester.GPS_STALE_TIME) {
                // the current location is stale, accept the newer non-GPS fix
                this.setLocation(loc);
            }
        }
    }

    /**
     * The held location is kept when a provider goes away.
     */
    @Override
    public void onProviderDisabled(String provider) {
        // nothing to do
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Lets a coarse requester that found the network provider disabled at start register once
        // it comes on.
        this.requestUpdates();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        this.requestUpdates();
    }

    public void restart() {
        this.requestUpdates();
    }

    public void stop() {
        // Both registrations use this listener, so this drops GPS and network together; the held
        // location is kept.
        this.locationManager.removeUpdates(this);
        this.requested = false;
    }

    private Location getLastLocationFromProvider(String provider) {
        Location location = this.locationManager.getLastKnownLocation(provider);
        if (location != null) {
            // check if the last known location was stale
            if (System.currentTimeMillis() - location.getTime() > LocationRequester.GPS_STALE_TIME) {
                location = null;
            }
        }

        return location;
    }

    /**
     * Registers at most once until stop() (a coarse requester once the network provider is
     * enabled); repeated calls only retry the initial lookup, GPS first, then network, while no
     * location is held.
     */
    private void requestUpdates() {
        // get the most accurate and recent location
        if (this.currentLocation == null) {
            this.currentLocation = this.getLastLocationFromProvider(LocationManager.GPS_PROVIDER);
            if (this.currentLocation == null) {
                this.currentLocation = this.getLastLocationFromProvider(LocationManager.NETWORK_PROVIDER);
            }

            if (this.currentLocation != null) {
                final long time = this.currentLocation.getTime();
                final long now = System.currentTimeMillis();
                final long difference = now - time;
                // we only care for current locations
                if (this.currentLocation != null && this.listener != null && difference < LocationConstants.MAX_TIME) {
                    this.listener.onLocationChanged(this.currentLocation);
                }
            }
        }

        if (!this.requested) {
            // get a new location update
            if (!this.coarse) {
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LocationRequester.GPS_PROVIDER_UPDATE_TIME,
                        LocationRequester.GPS_PROVIDER_UPDATE_DISTANCE, this);
            }
            // A fine requester counts as registered after the GPS request; a coarse one stays
            // unregistered until network registration succeeds.
            this.requested = !this.coarse;
            if (this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LocationRequester.NETWORK_PROVIDER_UPDATE_TIME,
                        LocationRequester.NETWORK_PROVIDER_UPDATE_DISTANCE, this);
                this.requested = true;
            }
        }
    }

    private void setLocation(Location loc) {
        this.currentLocation = loc;
        if (this.listener != null) {
            this.listener.onLocationChanged(loc);
        }
    }

    private void start(Context context) {
        // Runs from every constructor, so the listener can be called before the constructor
        // returns.
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.requestUpdates();
    }
}
