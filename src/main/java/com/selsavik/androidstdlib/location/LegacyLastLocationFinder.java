package com.selsavik.androidstdlib.location;

import android.content.Context;
import android.os.Looper;

/**
 * {@link LastLocationFinder} for platforms without requestSingleUpdate: it listens to the best
 * enabled provider until the first fix arrives.
 */
public class LegacyLastLocationFinder extends BaseLastLocationFinder {

	public LegacyLastLocationFinder(Context context) {
		super(context);
	}

	@Override
	protected void requestSingleUpdate() {
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null) {
			locationManager.requestLocationUpdates(provider, 0, 0, singleUpdateListener, Looper.getMainLooper());
		}
	}

}
