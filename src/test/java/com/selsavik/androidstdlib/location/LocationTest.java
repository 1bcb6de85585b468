/*
 * Robolectric tests of the location helpers: how LocationRequester picks and registers fixes, how
 * the last-location finders choose between accurate recent fixes and the newest one and when they
 * ask for one fresh update, and how the passive update requesters pass the distance on. A shadow
 * LocationManager supplies last known fixes, enabled providers and simulated updates. Every test
 * starts with GPS and network enabled, and whatever reaches the shared listener is collected in
 * heard.
 */
package com.selsavik.androidstdlib.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	/**
	 * One minute in milliseconds; fixes are aged and limits are set in multiples of it.
	 */
	private static final long MINUTE = 60 * 1000;

	private Application app;
	private LocationManager manager;
	private ShadowLocationManager shadow;
	/**
	 * Gets every fix the shared listener receives, so its size counts deliveries.
	 */
	private final List<Location> heard = new ArrayList<Location>();
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			heard.add(location);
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

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadow = shadowOf(manager);
		shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/**
	 * Builds a fix taken age ms before now, so a negative age places it in the future; only
	 * provider, time and accuracy matter to the code under test.
	 */
	private static Location fix(String provider, long age, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(47.37);
		location.setLongitude(8.54);
		location.setTime(System.currentTimeMillis() - age);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void locationRequesterKeepsTheBestCurrentFix() {
		// GPS is 10 minutes old at 5 m, network 1 minute old at 50 m: the requester is expected to
		// start with the recent network fix despite the better GPS accuracy, and to pass it to the
		// listener once.
		shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 10 * MINUTE, 5));
		Location network = fix(LocationManager.NETWORK_PROVIDER, MINUTE, 50);
		shadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);

		LocationRequester requester = new LocationRequester(app, listener);
		assertSame(network, requester.getLocation());
		assertEquals(1, heard.size());
		// By default the requester registers itself on both GPS and network.
		assertTrue(shadow.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(requester));
		assertTrue(shadow.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(requester));

		// A newer network fix with the same accuracy does not replace the kept one; a 2-minute-old
		// 5 m GPS fix does, and a network fix 4 minutes ahead then replaces it despite its 50 m.
		Location slightlyNewer = fix(LocationManager.NETWORK_PROVIDER, 0, 50);
		requester.onLocationChanged(slightlyNewer);
		assertSame(network, requester.getLocation());
		Location gps = fix(LocationManager.GPS_PROVIDER, 2 * MINUTE, 5);
		requester.onLocationChanged(gps);
		assertSame(gps, requester.getLocation());
		Location muchNewer = fix(LocationManager.NETWORK_PROVIDER, -4 * MINUTE, 50);
		requester.onLocationChanged(muchNewer);
		assertSame(muchNewer, requester.getLocation());

		// stop removes the requester from every provider and restart registers it again.
		requester.stop();
		assertFalse(shadow.getLocationUpdateListeners().contains(requester));
		requester.restart();
		assertTrue(shadow.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(requester));

		// Coarse: network only, registered once that provider is on.
		shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Built with true while network is off, the coarse requester registers nowhere; after
		// network is back on, restart registers it on network only.
		LocationRequester coarse = new LocationRequester(app, listener, true);
		assertFalse(shadow.getLocationUpdateListeners().contains(coarse));
		shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		coarse.restart();
		assertFalse(shadow.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(coarse));
		assertTrue(shadow.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(coarse));
	}

	@Test
	public void staleFixesAreNotTakenAtStart() {
		// A lone fix 10 minutes old is not taken at start: no location, a NaN latitude and nothing
		// heard.
		shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 10 * MINUTE, 5));
		LocationRequester requester = new LocationRequester(app, listener);
		assertNull(requester.getLocation());
		assertTrue(Double.isNaN(requester.getLatitude()));
		assertTrue(heard.isEmpty());
	}

	@Test
	public void lastBestLocationPrefersAccurateRecentFixes() {
		// The factory is expected to hand out the finder that uses requestSingleUpdate.
		LastLocationFinder finder = PlatformSpecificImplementationFactory.getLastLocationFinder(app);
		assertTrue(finder instanceof GingerbreadLastLocationFinder);
		finder.setChangedLocationListener(listener);
		Location gps = fix(LocationManager.GPS_PROVIDER, 2 * MINUTE, 10);
		shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		shadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, MINUTE, 100));

		// minTime is five minutes ago, so the 2-minute GPS fix at 10 m and the 1-minute network
		// fix at 100 m both count as recent; the more accurate GPS wins, and since 10 is within 50
		// and its time is after minTime, no update is requested.
		long fiveMinutesAgo = System.currentTimeMillis() - 5 * MINUTE;
		assertSame(gps, finder.getLastBestLocation(50, fiveMinutesAgo));
		assertTrue(shadow.getLocationUpdateListeners().isEmpty());

		// All fixes too old: the newest one, and one fresh update for the listener.
		Location newest = finder.getLastBestLocation(50, System.currentTimeMillis() + MINUTE);
		// With minTime a minute ahead, both fixes take the else-if branch, which keeps the newer
		// one, network at one minute; bestTime stays before minTime, so exactly one single update
		// is registered.
		assertEquals(LocationManager.NETWORK_PROVIDER, newest.getProvider());
		assertEquals(1, shadow.getLocationUpdateListeners().size());
		Location fresh = fix(LocationManager.GPS_PROVIDER, 0, 20);
		// The simulated fix is dispatched on the main looper, so idling it delivers the fix,
		// compared by time, and lets the single-update listener remove itself.
		shadow.simulateLocation(fresh);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fresh.getTime(), heard.get(0).getTime());
		assertTrue(shadow.getLocationUpdateListeners().isEmpty());

		// Too coarse for the asked accuracy: a request, which cancel stops.
		finder.getLastBestLocation(5, fiveMinutesAgo);
		// Asking for 5 m while the best recent fix has 10 m makes bestAccuracy exceed minDistance,
		// so a request goes out; cancel removes that same listener.
		assertEquals(1, shadow.getLocationUpdateListeners().size());
		finder.cancel();
		assertTrue(shadow.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void lastBestLocationWithEveryProviderOffAsksNoUpdate() {
		// No last fixes are set, so the result is null, and with every provider off
		// getBestProvider finds none, so no update is registered.
		shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadow.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		LastLocationFinder finder = PlatformSpecificImplementationFactory.getLastLocationFinder(app);
		finder.setChangedLocationListener(listener);
		assertNull(finder.getLastBestLocation(50, System.currentTimeMillis()));
		assertTrue(shadow.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void legacyFinderListensUntilTheFirstFix() {
		// The legacy finder registers an ordinary repeating request and relies on the listener
		// removing itself: the 10-minute fix is older than the 5-minute limit, one request goes
		// out, and of two simulated fixes only the first is heard.
		LastLocationFinder finder = new LegacyLastLocationFinder(app);
		finder.setChangedLocationListener(listener);
		shadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10 * MINUTE, 100));
		finder.getLastBestLocation(50, System.currentTimeMillis() - 5 * MINUTE);
		assertEquals(1, shadow.getLocationUpdateListeners().size());
		shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 0, 20));
		shadowOf(Looper.getMainLooper()).idle();
		shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, -MINUTE, 20));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heard.size());
		assertTrue(shadow.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void passiveUpdatesUseTheGivenOrTheFixedDistance() {
		PendingIntent intent = PendingIntent.getBroadcast(app, 0, new Intent("passive"), PendingIntent.FLAG_IMMUTABLE);
		LocationUpdateRequester requester = PlatformSpecificImplementationFactory.getLocationUpdateRequester(manager);
		assertTrue(requester instanceof GingerbreadLocationUpdateRequester);
		requester.requestPassiveLocationUpdates(1000, 25, intent);
		assertTrue(shadow.getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).contains(intent));
		// The given 25 m arrives as the passive request's minimum distance.
		assertEquals(25f, shadow.getLegacyLocationRequests(LocationManager.PASSIVE_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0f);

		// Removing the intent clears the earlier request, so the first request read next is the
		// Froyo requester's, which is expected to ignore the 25 and use PASSIVE_MAX_DISTANCE.
		manager.removeUpdates(intent);
		new FroyoLocationUpdateRequester(manager).requestPassiveLocationUpdates(1000, 25, intent);
		assertEquals(LocationConstants.PASSIVE_MAX_DISTANCE, shadow.getLegacyLocationRequests(LocationManager.PASSIVE_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0f);
	}
}
