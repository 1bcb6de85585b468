/*
 * Holds one data fetcher and one image cache for the whole application process. A subclass
 * supplies the fetcher factory, and the fetcher is built once in onCreate. The image cache is
 * built on first request and swapped for a fresh one when the system reports low memory.
 */
package net.selsavik.android.lib.datadownloading.core;

import com.selsavik.androidstdlib.core.KwApplication;
import com.selsavik.androidstdlib.utils.DebugingUtils;

import net.selsavik.android.lib.datadownloading.DataFetcher;
import net.selsavik.android.lib.datadownloading.DataFetcherFactory;
import net.selsavik.android.lib.datadownloading.imagedownloading.ImageCache;

public abstract class KwNetworkApp extends KwApplication  {
	private DataFetcher dataFetcher;
	private ImageCache imageCache;
	
	protected abstract DataFetcherFactory getDataFetcherFactory();

	/**
	 * Null until onCreate has run.
	 */
	public DataFetcher getDataFetcher() {
		return dataFetcher;
	}

	public ImageCache getImageCache() {
		if(imageCache == null) {
			imageCache = new ImageCache(this);
		}
		return imageCache;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		dataFetcher = getDataFetcherFactory().createFetcher();
	}

	@Override
	public void onLowMemory() {
		DebugingUtils.log(getClass().getSimpleName(), "Received memory warning");
		super.onLowMemory();
		reduceMemory();
	}

	/**
	 * Reduce memory. Tries to reduce the image cache.
	 */
	public void reduceMemory() {
		if(imageCache != null) {
			imageCache.clearImages();
		}
		// A new cache is installed even when none existed yet, so later getImageCache calls return
		// this instance built with the extra true flag.
		imageCache = new ImageCache(this, true);
	}
}
