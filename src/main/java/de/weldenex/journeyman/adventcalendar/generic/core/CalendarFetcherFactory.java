/*
 * Builds a new DataFetcher on each createFetcher call, bound to the application context. Each
 * fetcher gets a memory cache, a 10 MB file cache, one image parser shared by several image
 * endings and content types, and two downloaders, with logging off.
 */
package de.weldenex.journeyman.adventcalendar.generic.core;

import android.content.Context;

import net.selsavik.android.lib.datadownloading.DataFetcher;
import net.selsavik.android.lib.datadownloading.DataFetcherFactory;
import net.selsavik.android.lib.datadownloading.cache.DataCache;
import net.selsavik.android.lib.datadownloading.cache.FileCache;
import net.selsavik.android.lib.datadownloading.downloader.HttpClientDownloader;
import net.selsavik.android.lib.datadownloading.downloader.UrlConnectionDownloader;
import net.selsavik.android.lib.datadownloading.parser.ImageParser;

/**
 * A class to create the {@link DataFetcher}.
 * 
 */
public class CalendarFetcherFactory implements DataFetcherFactory {

	private Context context;

	public CalendarFetcherFactory(CalendarApplication calendarApplication) {
		// The application serves as the context for every fetcher this factory creates.
		this.context = calendarApplication;
	}

	@Override
	public DataFetcher createFetcher() {
		DataFetcher fetcher = new DataFetcher();
		fetcher.setContext(context);
		fetcher.setBaseUrl("");
		fetcher.addCache(new DataCache());
		// 10 MB file cache
		fetcher.addCache(new FileCache(context, 10485760L, false));
		ImageParser imageParser = new ImageParser();
		// One parser instance serves all these keys, which cover both file endings and content
		// types.
		fetcher.addParser(".png", imageParser);
		fetcher.addParser(".jpg", imageParser);
		fetcher.addParser(".jpeg", imageParser);
		fetcher.addParser(".gif", imageParser);
		fetcher.addParser("image/png", imageParser);
		fetcher.addParser("image/jpg", imageParser);
		// Both downloader kinds are registered, the HttpClient one first.
		fetcher.addDataDownloader(new HttpClientDownloader.Builder());
		fetcher.addDataDownloader(new UrlConnectionDownloader.Builder());
		fetcher.setLogging(false);
		return fetcher;
	}

}
