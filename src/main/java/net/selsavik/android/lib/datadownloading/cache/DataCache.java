package net.selsavik.android.lib.datadownloading.cache;

import android.support.v4.util.LruCache;

import com.selsavik.androidstdlib.utils.StringUtils;

import java.net.HttpURLConnection;

import net.selsavik.android.lib.datadownloading.DataFetcher;
import net.selsavik.android.lib.datadownloading.DownloadParameters;
import net.selsavik.android.lib.datadownloading.imagedownloading.ImageCache;
import net.selsavik.android.lib.datadownloading.model.CommunicationEvent;
import net.selsavik.android.lib.datadownloading.model.DownloadResult;

/**
 * Data cache implementation which stores {@link CommunicationEvent}s in a {@link LruCache}.
 */
public class DataCache implements KwCache {

	/**
	 * Key for caching interval parameter which controls how long objects
	 * in {@link DownloadParameters} are cached
	 */
	public static final String MEMORY_CACHE_INTERVAL_KEY = "Memory Cache Interval";

	/** Backing cache */
	private LruCache<String, CachedContent> cachedContent;
	/** Cache number of ojects */
	private int count;

	/**
	 * Default constructor
	 */
	public DataCache(){
		// The default capacity is 50 entries. LruCache without a sizeOf override counts every
		// entry as size 1, so this is an entry count, not a byte size.
		this(50); //TODO check proper value
	}

	/**
	 * Constructor with specified maximum object count
	 *
	 * @param objectCount maximum object count
	 */
	public DataCache(int objectCount){
		// This must be positive, because LruCache rejects a maxSize of zero or less when
		// createBackingCache builds it.
		count = objectCount;

		//create the cache which actually stores the data
		createBackingCache();
	}

	@Override
	public void cacheData(DownloadResult result) {
		//valid result?
		if(result == null){
			return;
		}

		CommunicationEvent resultEvent = result.getResultEvent();
		if(resultEvent == null){
			return;
		}

		// Only 200 and 304 results with a non-empty identifier reach the put below.
		String identifier = result.getParams().getUniqueIdentifier();

		//should cache?
		switch(resultEvent.getStatus()){
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				if(StringUtils.isEmpty(identifier)){
					return;
				}
				break;
			// Any status other than 200 or 304 returns without caching. The explicit cases,
			// including 499, which FileCache uses to mark failed writes, all end up here too.
			default:
			case HttpURLConnection.HTTP_NOT_FOUND:
			case HttpURLConnection.HTTP_FORBIDDEN:
			case HttpURLConnection.HTTP_UNAVAILABLE:
			case CommunicationEvent.CLIENT_ERROR: //Not-Documented API
				return;
		}

		//ignore image data for memory cache where we actually have a file cache
		Object isImage = result.getParams().getParameter(ImageCache.IS_IMAGE);
		// If IS_IMAGE is set, it must hold a Boolean. Images are left to the file cache.
		if(isImage != null && ((Boolean)isImage == true)){
			return;
		}

		//cache
		cachedContent.put(identifier, new CachedContent(resultEvent));
	}

	@Override
	public void clear() {
		cachedContent.evictAll();
	}

	@Override
	public void onLowMemory() {
		clear();
	}

	@Override
	public DownloadResult getFromCache(DownloadParameters params) {

		//get specified cache intervall or set default
		Object interval = params.getParameter(DataCache.MEMORY_CACHE_INTERVAL_KEY);
		// The default freshness is 30000 ms (30 s). Only a Long value overrides it, so an Integer
		// under the same key is ignored.
		long cachingInterval = DataFetcher.SHORT;
		if(interval instanceof Long){
			cachingInterval = (Long)interval;
		}

		CommunicationEvent cachedEvent = getUpToDateChacheItem(params.getUniqueIdentifier(), cachingInterval);

		if(cachedEvent != null){
			DownloadResult cachedResult = new DownloadResult(params);
			cachedResult.setResultEvent(cachedEvent);
			return cachedResult;
		}

		return null;
	}

	/**
	 * Checks if the item in the memory cache identified by identifier
	 * is still valid cache data (i.e. not older than cachingInterval)
	 *
	 * @param identifier identifier for cached items
	 * @param cachingInterval max time cached data is regarded as valid and up-to-date
	 * @return CommunicationEvent cached event or null if no up-to-date data available
	 */
	private CommunicationEvent getUpToDateChacheItem(String identifier, long cachingInterval) {

		// A hit also makes this entry the most recently used one for LRU eviction.
		CachedContent content = cachedContent.get(identifier);
		if(content == null){
			return null;
		}

		//now
		long currentTime = System.currentTimeMillis();

		//date cache
		long cacheDate = content.getCreationTime();

		//cache intervall
		if((currentTime - cacheDate) > cachingInterval){
			// Expiry happens only on read. For example, with an entry stored at t=0 and an
			// interval of 30000, a read at t=30000 still returns it and a read at t=30001 drops
			// it.
			cachedContent.remove(identifier);

			//caching interval exceeded => return null because content not valid anymore
			return null;
		}

		//we are still in the cache interval
		CommunicationEvent cachedEvent = content.cachedObject;
		if(cachedEvent == null){

			//no cached object stored, drop the entry
			cachedContent.remove(identifier);

			return null;
		}

		return cachedEvent;
	}

	/**
	 * Create backing cache
	 */
	protected void createBackingCache() {
		cachedContent = new LruCache<String, CachedContent>(count);
	}

	/**
	 * Private class for storing an object in our cache together with information
	 * when the object was cached
	 */
	private class CachedContent {
		/** Cached object */
		private CommunicationEvent cachedObject;
		/** Time and date of caching */
		private long creationTime;

		/**
		 * Constructor
		 * @param content object for caching
		 */
		private CachedContent(CommunicationEvent content) {
			// Freshness is measured from the moment the entry is put into the cache.
			creationTime = System.currentTimeMillis();
			cachedObject = content;
		}

		/**
		 * Get the time of caching for this object
		 * @return creation time in milliseconds
		 */
		private long getCreationTime(){
			return creationTime;
		}
	}
}
