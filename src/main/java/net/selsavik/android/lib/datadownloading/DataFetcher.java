/*
 * Serves data requests described by DownloadParameters. Each request is first filled in with the
 * context, parsers, general headers, caches, error class and URL. It is then answered from the
 * registered caches in order, or else downloaded by a downloader the factory picks and parsed from
 * its stream. fetchData works asynchronously: a request still in its failure backoff gets that
 * failure at once, a duplicate of a running request joins its listener, and overflow waits in a
 * queue that drains as downloads finish. getData runs synchronously, and setContext must come
 * before any fetch.
 */
package net.selsavik.android.lib.datadownloading;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;

import com.selsavik.androidstdlib.utils.DebugingUtils;
import com.selsavik.androidstdlib.utils.StringUtils;
import com.selsavik.androidstdlib.utils.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import net.selsavik.android.lib.datadownloading.cache.DataCache;
import net.selsavik.android.lib.datadownloading.cache.FileCache;
import net.selsavik.android.lib.datadownloading.cache.KwCache;
import net.selsavik.android.lib.datadownloading.downloader.Downloader;
import net.selsavik.android.lib.datadownloading.downloader.DownloaderFactory;
import net.selsavik.android.lib.datadownloading.model.CommunicationEvent;
import net.selsavik.android.lib.datadownloading.model.DownloadResult;
import net.selsavik.android.lib.datadownloading.parser.JackssonParser;
import net.selsavik.android.lib.datadownloading.parser.KwDataParser;
import net.selsavik.android.lib.datadownloading.utils.NetworkStatus;
import net.selsavik.android.lib.datadownloading.utils.UrlUtils;

import org.codehaus.jackson.type.TypeReference;

public class DataFetcher {

	public static final String LOG_DOWNLOADING_TAG = "Downloading: ";

	/**
	 * Interval values; MEDIUM is the default stdInterval that the URL-based fetchData overloads
	 * pass to the memory cache under its interval key.
	 */
	public static final long RELOAD = 4;
	public static final long SHORT = 30000;
	public static final long MEDIUM = 120000;
	public static final long LONG = 900000;
	public static final long FORCE_REFRESH = 0;
	/**
	 * A new download is queued instead of started only when the running map already holds more
	 * than this many entries; handleNonImportantDownloads starts queued ones while it holds this
	 * many or fewer.
	 */
	private static final int MAX_SIMUL_DOWNLOADS = 25;
	protected Context context;
	/**
	 * Set lazily in prepareParams to the last DataCache found in caches; null until the first
	 * request is prepared.
	 */
	private DataCache memoryCache;
	/**
	 * Set lazily by getFileCache to the first FileCache in caches.
	 */
	private FileCache fileCache;
	private String baseUrl;
	private String apiIdentifier = null;
	private boolean logging = false;
	private long stdInterval = DataFetcher.MEDIUM;
	/**
	 * Queried in insertion order, where the first hit wins, and every result is handed to each
	 * entry.
	 */
	private LinkedList<KwCache> caches = new LinkedList<KwCache>();
	/**
	 * Keyed by file extension or content type; adding the same key again replaces the earlier
	 * parser.
	 */
	private LinkedHashMap<String, KwDataParser> parsers = new LinkedHashMap<String, KwDataParser>();
	/**
	 * Filled by createHeaders, which reads the locale from the context, so the context must be set
	 * before the first header is added.
	 */
	private HashMap<String, String> headers;
	private Class<? extends Object> errorTargetClass;
	/**
	 * Appended to every URL built by the two-argument generateUrl, after the caller's parameters,
	 * so a shared key takes the standard value.
	 */
	private HashMap<String, String> stdParams = new LinkedHashMap<String, String>();
	private DownloaderFactory downloaderFactory = new DownloaderFactory();
	/**
	 * One entry per distinct unique identifier in flight, guarded by its own monitor; duplicates
	 * join the existing entry instead of adding one.
	 */
	private HashMap<String, DownloadParameters> runningDownloads = new HashMap<String, DownloadParameters>();
	/**
	 * Overflow queue; handleNonImportantDownloads takes from the end, so the most recently queued
	 * request starts first.
	 */
	private LinkedList<DownloadParameters> nonImportantDownloads = new LinkedList<DownloadParameters>();
	/**
	 * Unique identifier mapped to a stripped copy of the failed result; cleared whenever a
	 * connectivity broadcast reports a connection.
	 */
	private HashMap<String, DownloadResult> failedDownloads = new HashMap<String, DownloadResult>();
	public static final String IGNORE_FAILED_DOWNLOADS_KEY = "ignoreFailedDownloads";

	/**
	 * Does nothing when the parameters or their listener are null; downloadResult itself must be
	 * non-null.
	 */
	private static void notifyFetchDataListener(
			DownloadResult downloadResult, DownloadParameters downloadParams) {
		if (downloadParams != null) {
			FetchDataFinishedListener listener = downloadParams
					.getFinishedListener();
			if (listener != null) {
				listener.onFetchDataFinished(downloadResult.getResultEvent());
			}
		}
	}

	public void addCache(KwCache cache) {
		if (cache == null) {
			throw new IllegalArgumentException("Cache is not allowed to be null");
		}
		this.caches.add(cache);
	}

	public void addDataDownloader(DownloaderFactory.DownloaderBuilder builder) {
		this.downloaderFactory.addDownloaderBuilder(builder);
	}

	public void addGeneralHeader(String headerName, String headerValue) {
		createHeaders();
		this.headers.put(headerName, headerValue);
	}

	/**
	 * Existing keys, including Accept-Language, are overwritten by the new values.
	 */
	public void addGeneralHeaders(Map<String, String> newHeaders) {
		this.createHeaders();
		this.headers.putAll(newHeaders);
	}

	/**
	 * Only queues the request; it starts when handleNonImportantDownloads next runs, for example
	 * after some download finishes.
	 */
	public void addNonImportantDownload(DownloadParameters params) {
		synchronized (nonImportantDownloads) {
			nonImportantDownloads.add(params);
		}
	}

	public void addParser(String fileExtension, KwDataParser parser) {
		if (parser == null) {
			throw new IllegalArgumentException("Parser is not allowed to be null");
		}
		if (fileExtension == null) {
			throw new IllegalArgumentException(
					"Extension is not allowed to be null");
		}
		this.parsers.put(fileExtension, parser);
	}

	public void addStandardParameter(String key, String param) {
		this.stdParams.put(key, param);
	}

	public void fetchData(final DownloadParameters params) {
		this.handleDownloadTask(params);
	}

	/**
	 * stdInterval is read at call time, so a later setStdInterval affects only later calls.
	 */
	public void fetchData(final String url,
			final FetchDataFinishedListener listener,
			final Class<? extends Object> targetClass) {
		DownloadParameters downloadParams = new DownloadParameters();
		downloadParams.setUrl(url);
		downloadParams.setFinishedListener(listener);
		downloadParams.setTargetClass(targetClass);
		downloadParams.addParameter(DataCache.MEMORY_CACHE_INTERVAL_KEY, this.stdInterval);
		fetchData(downloadParams);

	}

	/**
	 * No target class is set; the TypeReference is passed under the JSON parser's key instead.
	 */
	public void fetchData(final String url,
			final FetchDataFinishedListener listener, final TypeReference ref) {
		DownloadParameters downloadParams = new DownloadParameters();
		downloadParams.setUrl(url);
		downloadParams.setFinishedListener(listener);
		downloadParams.addParameter(JackssonParser.TYPE_REFERENCE, ref);
		downloadParams.addParameter(DataCache.MEMORY_CACHE_INTERVAL_KEY, this.stdInterval);
		this.fetchData(downloadParams);
	}

	/**
	 * When the device is not on Wi-Fi the request is dropped and its listener is never called.
	 */
	public void fetchDataIfOnWifi(final DownloadParameters params) {
		if (NetworkStatus.isOnWifi(context)) {
			this.fetchData(params);
		}
	}

	/**
	 * Unlike the overload below, the standard parameters are not added here.
	 */
	public String generateUrl(final String urlPart) {
		return UrlUtils.generateUrl(this.baseUrl, this.apiIdentifier, urlPart,
				new HashMap<String, String>());
	}

	/**
	 * Insertion order is kept: with params {page=2} and stdParams {lang=en}, the map holds page
	 * then lang; a key present in both ends up with the stdParams value.
	 */
	public String generateUrl(final String urlPart,
			final Map<String, String> params) {
		HashMap<String, String> newParams = new LinkedHashMap<String, String>();
		if (params != null) {
			newParams.putAll(params);
		}
		if (!this.stdParams.isEmpty()) {
			newParams.putAll(this.stdParams);
		}
		String downloadUrl = UrlUtils.generateUrl(this.baseUrl,
				this.apiIdentifier, urlPart, newParams);
		return downloadUrl;
	}

	public long getCacheInterval() {
		return this.stdInterval;
	}

	public LinkedList<KwCache> getCaches() {
		return this.caches;
	}

	/**
	 * Does the whole lookup and download on the calling thread. It never touches runningDownloads
	 * or the queue, calls no listener and passes nothing to the caches.
	 */
	public DownloadResult getData(final DownloadParameters downloadParams) {
		this.prepareDownloadTask(downloadParams);
		DownloadResult downloadResult = failedDownloads.get(downloadParams.getUniqueIdentifier());
		// While the backoff is live, the stored failure copy is returned instead of attempting a
		// download.
		if (downloadResult != null && System.currentTimeMillis() < downloadResult.getEarliestRetry()) {
			DebugingUtils.e(LOG_DOWNLOADING_TAG
					, "Not downloading, download failed previously. "
							+ downloadResult.getBackOff() + " "
							+ downloadParams.getUrl());
		} else {
			downloadResult = this.deliverFromCaches(downloadParams);
			if (downloadResult != null) {
				DebugingUtils.d(this.getClass().getSimpleName(), "Deliviering from cache");
			} else {
				downloadResult = this.downloadData(downloadParams);
				if (downloadResult != null) {
					downloadResult = this.handleResultStream(downloadResult);
				}
			}
		}
		return downloadResult;
	}

	/**
	 * When no FileCache is registered the field stays null and the list is scanned again on each
	 * call.
	 */
	public FileCache getFileCache() {
		if (this.fileCache == null) {
			for (KwCache cache : this.caches) {
				if (cache instanceof FileCache) {
					this.fileCache = (FileCache) cache;
					break;
				}
			}
		}
		return this.fileCache;
	}

	public DataCache getMemoryCache() {
		return memoryCache;
	}

	public long getStdInterval() {
		return this.stdInterval;
	}

	public HashMap<String, String> getStdParams() {
		return this.stdParams;
	}

	public void onLowMemory() {
		for (KwCache cache : this.caches) {
			cache.onLowMemory();
		}

	}

	public void setApiIdentifier(final String apiIdentifier) {
		if (StringUtils.isEmpty(apiIdentifier)) {
			this.apiIdentifier = null;
			if (this.logging) {
				DebugingUtils.d(this.getClass().getSimpleName(),
						"Setting an empty api identifier is not very usefull");
			}
		} else {
			this.apiIdentifier = apiIdentifier;
		}
	}

	public void setBaseUrl(final String newUrl) {
		UrlUtils.checkBaseUrl(newUrl);
		this.baseUrl = newUrl;
	}

	/**
	 * Each non-Activity call registers a new connectivity receiver on the given context, and it
	 * also seeds the Accept-Language header, which needs the context.
	 */
	public void setContext(Context context) {
		if (context == null) {
			throw new IllegalArgumentException(
					"Context is not allowed to be null in DataFetcher");
		}
		// An Activity is set up through its application context, which outlives it.
		if (context instanceof Activity) {
			this.setContext(context.getApplicationContext());
		} else {
			this.context = context;
			// Previously failed downloads may be retried once connectivity is back
			BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context currentContext, Intent intent) {
					// The extra defaults to false, so a broadcast without it also clears the
					// failure record.
					boolean noConnectivity = intent.getBooleanExtra(
							ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					if (!noConnectivity) {
						synchronized (failedDownloads) {
							failedDownloads.clear();
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(networkStateReceiver, filter);
			this.createHeaders();
		}
	}

	public void setErrorClass(Class<? extends Object> errorClass) {
		this.errorTargetClass = errorClass;
	}

	public void setLogging(final boolean logging) {
		this.logging = logging;
	}

	public void setStdInterval(final long stdInterval) {
		this.stdInterval = stdInterval;
	}

	/**
	 * Closes the file cache only if getFileCache has already filled the field, for example through
	 * a prepared request.
	 */
	public void shutDown() {
		if (fileCache != null) {
			fileCache.close();
		}
	}

	/**
	 * The stored copy has its stream, response and connection cleared, and its parameters lose
	 * their listener, so the record does not call back.
	 */
	private void addFailedDownload(DownloadResult result) {
		DownloadResult value = new DownloadResult(result);
		value.setDataInputStream(null);
		value.setResponse(null);
		value.setConnection(null);
		DownloadParameters params = value.getParams();
		params.setFinishedListener(null);
		failedDownloads.put(result.getParams().getUniqueIdentifier(), value);
	}

	/**
	 * Returns false only when the request was registered as a new running download that the caller
	 * must start. Example: request A runs with listener L1; a second A with L2 wraps L1 in a
	 * JoinFetchDataListener holding both, so one download notifies both.
	 */
	private boolean addtoRunningDownloads(DownloadParameters newDownload) {
		boolean queuedOrJoined = true;
		synchronized (runningDownloads) {
			DownloadParameters runningDownload = this.runningDownloads
					.get(newDownload.getUniqueIdentifier());
			if (runningDownload == null) {
				if (this.runningDownloads.size() > MAX_SIMUL_DOWNLOADS) {
					this.nonImportantDownloads.add(newDownload);
				} else {
					this.runningDownloads.put(newDownload.getUniqueIdentifier(),
							newDownload);
					queuedOrJoined = false;
				}
			} else {
				FetchDataFinishedListener finishedListener = runningDownload
						.getFinishedListener();
				if (finishedListener instanceof JoinFetchDataListener) {
					((JoinFetchDataListener) finishedListener)
							.addListener(newDownload.getFinishedListener());
				} else {
					JoinFetchDataListener newFinishedListener = new JoinFetchDataListener(
							finishedListener);
					newFinishedListener.addListener(newDownload
							.getFinishedListener());
					runningDownload.setFinishedListener(newFinishedListener);
				}
			}
			return queuedOrJoined;
		}
	}

	/**
	 * The ignore flag must be a Boolean if present, since it is cast directly. Returns true, after
	 * notifying the listener with the stored failure event, while the earliest retry time lies in
	 * the future.
	 */
	private boolean checkIfFailedDownload(DownloadParameters downloadParams) {
		boolean failed = false;
		Object ignoreFailedDls = downloadParams
				.getParameter(IGNORE_FAILED_DOWNLOADS_KEY);
		if (ignoreFailedDls != null && (Boolean) ignoreFailedDls) {
			DebugingUtils.d(LOG_DOWNLOADING_TAG
					, "Ignoring failed downloads as specified by download params "
							+ downloadParams.getUrl());
		} else {
			DownloadResult downloadResult = failedDownloads.get(downloadParams.getUniqueIdentifier());
			if (downloadResult != null && System.currentTimeMillis() < downloadResult.getEarliestRetry()) {
				DebugingUtils.e(LOG_DOWNLOADING_TAG
						, "Not downloading, download failed previously. "
								+ downloadResult.getBackOff() + " "
								+ downloadParams.getUrl());
				notifyFetchDataListener(downloadResult, downloadParams);
				failed = true;
			}
		}
		return failed;
	}

	/**
	 * Uses Locale.toString, so a value such as "en_US" is sent; an Accept-Language already present
	 * is kept.
	 */
	private void createHeaders() {
		if (headers == null) {
			this.headers = new HashMap<String, String>();
		}
		if (!this.headers.containsKey("Accept-Language")) {
			Locale locale = context.getResources().getConfiguration().locale;
			String localeString = locale.toString();
			this.headers.put("Accept-Language", localeString);
			if (this.logging) {
				DebugingUtils.d(this.getClass().getSimpleName(), "Locale: "
						+ localeString);
			}
		}
	}

	/**
	 * Returns the first non-null result in addCache order, or null when every cache misses.
	 */
	private DownloadResult deliverFromCaches(
			final DownloadParameters downloadParams) {
		DownloadResult downloadResult = null;
		for (final KwCache cache : this.caches) {
			downloadResult = cache.getFromCache(downloadParams);
			if (downloadResult != null) {
				break;
			}
		}
		return downloadResult;
	}

	/**
	 * Steps: fill in the parameters, honour the failure backoff, then register the request. Only a
	 * newly registered request gets a task, which reads the caches in the background and decides
	 * in onPostExecute between delivering the hit and starting a network download.
	 */
	private void handleDownloadTask(final DownloadParameters downloadParams) {
		this.prepareDownloadTask(downloadParams);
		boolean failed = this.checkIfFailedDownload(downloadParams);
		if (!failed) {
			boolean queuedOrJoined = this
					.addtoRunningDownloads(downloadParams);
			if (!queuedOrJoined) {
				Task getData = new Task() {

					private DownloadResult downloadResults;

					@Override
					protected Void doInBackground(Void... params) {
						downloadResults = DataFetcher.this
								.deliverFromCaches(downloadParams);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// A cache result without an event counts as a miss and goes to the
						// network.
						if (downloadResults != null
								&& downloadResults.getResultEvent() != null) {
							// The hit is removed from the running map before listeners run, so a
							// repeat request from a listener starts afresh.
							synchronized (runningDownloads) {
								runningDownloads.remove(downloadResults
										.getParams().getUniqueIdentifier());
							}
							DataFetcher.notifyFetchDataListener(
									downloadResults, downloadParams);
							// Hits are fed back to every cache, so a file-cache hit also reaches
							// the memory cache.
							for (KwCache cache : caches) {
								cache.cacheData(downloadResults);
							}
						} else {
							DebugingUtils.d(getClass().getSimpleName(),
									"Could not get from Caches "
											+ downloadParams.getUrl());
							DataFetcher.this.startDownloadingData(downloadParams);
						}
					}
				};
				getData.execute();
				// Runs after this request has been registered, so the queue is drained against the
				// updated count.
				this.handleNonImportantDownloads();
			}
		}
	}

	/**
	 * Throws before any state changes when the parameters are null or setContext was never called.
	 */
	private void prepareDownloadTask(final DownloadParameters downloadParams) {
		if (downloadParams == null) {
			throw new IllegalArgumentException(
					"Download params are not allowed to be null");
		}
		if (this.context == null) {
			throw new IllegalStateException("Context is not allowed to be null");
		}
		this.prepareParams(downloadParams);
		if (this.logging) {
			DebugingUtils.d(DataFetcher.LOG_DOWNLOADING_TAG,
					downloadParams.getUrl());
		}
	}

	@SuppressLint("NewApi")
	private void startDownloadingData(final DownloadParameters downloadParams) {
		final GetDataTask task = new GetDataTask();
		// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
		// executor is used to let downloads run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					downloadParams);
		} else {
			task.execute(downloadParams);
		}
	}

	/**
	 * Runs on the main thread from GetDataTask. An unusable result is recorded on its first
	 * failure; on a repeat failure the stored backoff doubles, e.g. b becomes 2b. Every result,
	 * usable or not, is passed to each cache.
	 */
	protected void dataRetrieved(final DownloadResult result) {
		if (result != null) {
			if (!CommunicationEvent.isUsable(result.getResultEvent())) {
				DownloadResult oldDownload = this.failedDownloads.get(result
						.getParams().getUniqueIdentifier());
				if (oldDownload != null) {
					oldDownload.setBackOff(oldDownload.getBackOff() * 2);
				} else {
					result.setBackOff(result.getBackOff());
					this.addFailedDownload(result);
				}
			}
			for (final KwCache cache : this.caches) {
				cache.cacheData(result);
			}
			synchronized (this.runningDownloads) {
				this.runningDownloads.remove(result.getParams()
						.getUniqueIdentifier());
			}
			// Outside the runningDownloads lock: the queue lock is always taken first, as in
			// handleDownloadTask, so the two cannot deadlock.
			this.handleNonImportantDownloads();
			// Listeners are notified after the entry leaves the running map and the queue has been
			// drained.
			DataFetcher.notifyFetchDataListener(result, result.getParams());
		} else {
			this.handleNonImportantDownloads();
			DebugingUtils.e(this.getClass().getSimpleName(),
					"argh retrieved a null result");
		}
	}

	/**
	 * Blocks until the downloader returns; called from GetDataTask's background thread and from
	 * getData.
	 */
	protected DownloadResult downloadData(final DownloadParameters downloadTask) {
		Downloader downloader = downloaderFactory.getDownloader(downloadTask);
		DownloadResult result = downloader.downloadData(downloadTask);
		return result;
	}

	/**
	 * Null when the params are null or no DataCache has been found yet by prepareParams.
	 */
	protected DownloadResult getFromMemoryCache(final DownloadParameters params) {
		return this.memoryCache != null && params != null ? this.memoryCache.getFromCache(params) : null;
	}

	/**
	 * Reentrant: fetchData calls back into this method on the same thread, which the monitor
	 * allows.
	 */
	protected void handleNonImportantDownloads() {
		synchronized (nonImportantDownloads) {
			while (!nonImportantDownloads.isEmpty()
					&& this.runningDownloads.size() <= MAX_SIMUL_DOWNLOADS) {
				DownloadParameters nonImportantDownload = nonImportantDownloads
						.removeLast();
				this.fetchData(nonImportantDownload);
			}
		}
	}

	public DownloadResult handleResultStream(DownloadResult result) {
		return KwDataParser.ParserUtils.parseObjectFromStream(result);
	}

	/**
	 * The URL is generated last so it sees every setting made above; the memory-cache scan has no
	 * break, so the last DataCache in the list is used.
	 */
	public void prepareParams(final DownloadParameters downloadParams) {
		downloadParams.setContext(this.context);
		downloadParams.addParsers(this.parsers);
		// Any non-null value under NOT_INSERT_HEADER_KEY keeps the general headers out of this
		// request.
		if (downloadParams.getParameter(DownloadParameters.NOT_INSERT_HEADER_KEY) == null) {
			downloadParams.addHeaders(this.headers);
		}
		if (this.memoryCache == null) {
			for (final KwCache cache : this.caches) {
				if (cache instanceof DataCache) {
					this.memoryCache = (DataCache) cache;
				}
			}
		}
		downloadParams.setFileCache(this.getFileCache());
		downloadParams.setErrorClass(this.errorTargetClass);
		downloadParams.generateUrl(this);
	}

	/**
	 * doInBackground downloads and parses off the main thread; onPostExecute hands the result to
	 * dataRetrieved on the main thread. With no parameters the result is null, which dataRetrieved
	 * only logs after draining the queue.
	 */
	public final class GetDataTask extends
			AsyncTask<DownloadParameters, Integer, DownloadResult> {

		@Override
		protected DownloadResult doInBackground(
				final DownloadParameters... params) {
			DownloadResult result = null;
			if (params.length < 1) {
				result = null;
			} else {
				DownloadParameters downloadTask = params[0];
				DownloadResult downloadedResult = DataFetcher.this
						.downloadData(downloadTask);
				result = handleResultStream(downloadedResult);
			}
			return result;
		}

		@Override
		protected void onPostExecute(final DownloadResult result) {
			DataFetcher.this.dataRetrieved(result);

		}

	}

	/**
	 * Forwards the result of one running download to every listener that
	 * requested the same download.
	 */
	private class JoinFetchDataListener implements FetchDataFinishedListener {

		/**
		 * Guarded by its own monitor; the first entry may be null, because the wrapped listener
		 * can be null, and null entries are skipped when notifying.
		 */
		private LinkedList<FetchDataFinishedListener> listeners = new LinkedList<FetchDataFinishedListener>();
		private CommunicationEvent result;
		/**
		 * Once set, listeners added later are called immediately with the stored result instead of
		 * being kept.
		 */
		private boolean finished;

		public JoinFetchDataListener(
				FetchDataFinishedListener finishedListener) {
			this.listeners.add(finishedListener);
		}

		public void addListener(FetchDataFinishedListener finishedListener) {
			if (finishedListener != null) {
				synchronized (this.listeners) {
					if (this.finished) {
						finishedListener.onFetchDataFinished(this.result);
					} else {
						this.listeners.add(finishedListener);
					}
				}
			}
		}

		@Override
		public void onFetchDataFinished(CommunicationEvent resultEvent) {
			synchronized (this.listeners) {
				// Iterates over a copy, so a listener that adds another listener on this thread
				// during the callback does not modify the list being walked.
				ArrayList<FetchDataFinishedListener> tmpListeners = new ArrayList<FetchDataFinishedListener>();
				tmpListeners.addAll(this.listeners);
				for (FetchDataFinishedListener listener : tmpListeners) {
					if (listener != null) {
						listener.onFetchDataFinished(resultEvent);
					}
				}
				this.finished = true;
				this.result = resultEvent;
			}
		}

	}

}
