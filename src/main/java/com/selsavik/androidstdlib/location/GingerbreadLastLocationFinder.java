/*
 * Gets a fresh fix through the platform's one-shot requestSingleUpdate, delivered on the main
 * looper to the inherited single-update listener, which forwards it and unregisters itself.
 */
package com.selsavik.androidstdlib.location;

import android.content.Context;
import android.os.Looper;

/**
 * {@link LastLocationFinder} that asks for a fresh fix with requestSingleUpdate.
 */
public class GingerbreadLastLocationFinder extends BaseLastLocationFinder {

	public GingerbreadLastLocationFinder(Context context) {
		super(context);
	}

	@Override
	protected void requestSingleUpdate() {
		// With no enabled provider fitting the coarse criteria, nothing is requested.
		if (locationManager.getBestProvider(criteria, true) != null) {
			locationManager.requestSingleUpdate(criteria, singleUpdateListener, Looper.getMainLooper());
		}
	}

}
