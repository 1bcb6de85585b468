/*
 * Builds a ready-to-use DataFetcher: context and base URL, a memory cache ahead of a file cache,
 * JSON, XML and image parsers registered under both file extensions and content types, two
 * downloader builders, logging, an optional API identifier and ApiAnswer as error class. Setters
 * affect only fetchers created afterwards, and each createFetcher call builds a new fetcher with
 * its own connectivity receiver.
 */
package net.selsavik.android.lib.datadownloading;

import android.content.Context;

import com.selsavik.androidstdlib.utils.StringUtils;

import net.selsavik.android.lib.datadownloading.cache.DataCache;
import net.selsavik.android.lib.datadownloading.cache.FileCache;
import net.selsavik.android.lib.datadownloading.downloader.HttpClientDownloader;
import net.selsavik.android.lib.datadownloading.downloader.UrlConnectionDownloader;
import net.selsavik.android.lib.datadownloading.model.ApiAnswer;
import net.selsavik.android.lib.datadownloading.parser.ImageParser;
import net.selsavik.android.lib.datadownloading.parser.JackssonParser;
import net.selsavik.android.lib.datadownloading.parser.SimpleXmlParser;

public class DefaultDataFetcherFactory implements DataFetcherFactory {

	public static final String CONTENT_TYPE_CXML = "application/cxml";
	private Context context;
	private String apiIdentifier;
	private String baseUrl;
	private boolean logging;

	public DefaultDataFetcherFactory(Context context, String baseUrl) {
		// Keeps the application context, so an Activity passed in is not retained.
		this.context = context.getApplicationContext();
		this.baseUrl = baseUrl;
	}

	@Override
	public DataFetcher createFetcher() {
		DataFetcher fetcher = new DataFetcher();
		fetcher.setContext(this.context);
		fetcher.setBaseUrl(baseUrl);
		// Added before the file cache, so the memory cache is asked first.
		fetcher.addCache(new DataCache());
		// 20 MB file cache
		fetcher.addCache(new FileCache(context,
				FileCache.TWENTY_MEG_FILE_CACHE, true));
		// One parser instance serves both the extension key and the content-type key.
		JackssonParser jsonParser = new JackssonParser();
		fetcher.addParser(".json", jsonParser);
		fetcher.addParser("application/json", jsonParser);
		SimpleXmlParser simpleXmlParser = new SimpleXmlParser();
		fetcher.addParser(CONTENT_TYPE_CXML, simpleXmlParser);
		fetcher.addParser(".cxml", simpleXmlParser);
		fetcher.addParser(".xml", simpleXmlParser);
		ImageParser imageParser = new ImageParser();
		fetcher.addParser(".png", imageParser);
		fetcher.addParser(".jpg", imageParser);
		fetcher.addParser(".jpeg", imageParser);
		fetcher.addParser("image/png", imageParser);
		fetcher.addParser("image/jpg", imageParser);
		fetcher.addParser("image/jpeg", imageParser);
		HttpClientDownloader.Builder httpClientDownloader = new HttpClientDownloader.Builder();
		// Both builders are registered; which one handles a request is left to the
		// DownloaderFactory.
		fetcher.addDataDownloader(httpClientDownloader);
		UrlConnectionDownloader.Builder urlConnectionDownloader = new UrlConnectionDownloader.Builder();
		fetcher.addDataDownloader(urlConnectionDownloader);
		fetcher.setLogging(logging);
		// An empty identifier is skipped; the fetcher would store it as null anyway.
		if(StringUtils.isNotEmpty(apiIdentifier)){
			fetcher.setApiIdentifier(apiIdentifier);
		}
		fetcher.setErrorClass(ApiAnswer.class);
		return fetcher;
	}

	public void setApiIdentifier(String apiIdentifier) {
		this.apiIdentifier = apiIdentifier;
	}

	public void setLogging(boolean logging) {
		this.logging = logging;
	}

}
