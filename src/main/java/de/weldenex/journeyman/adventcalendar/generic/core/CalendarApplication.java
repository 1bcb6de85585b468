/*
 * Application class that switches off shared debug output at startup and gives the network base
 * class a factory for the calendar's data fetcher.
 */
package de.weldenex.journeyman.adventcalendar.generic.core;

import com.selsavik.androidstdlib.utils.DebugingUtils;

import net.selsavik.android.lib.datadownloading.DataFetcherFactory;
import net.selsavik.android.lib.datadownloading.core.KwNetworkApp;

public class CalendarApplication extends KwNetworkApp {

	@Override
	public void onCreate() {
		super.onCreate();
		DebugingUtils.shouldDebug = false;
	}

	@Override
	protected DataFetcherFactory getDataFetcherFactory() {
		return new CalendarFetcherFactory(this);
	}

}
