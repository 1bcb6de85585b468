package net.selsavik.android.lib.datadownloading.cache;

import net.selsavik.android.lib.datadownloading.DownloadParameters;
import net.selsavik.android.lib.datadownloading.model.DownloadResult;

/**
 * A cache the {@link net.selsavik.android.lib.datadownloading.DataFetcher} asks before
 * downloading and hands every result to.
 */
public interface KwCache {

	public void cacheData(DownloadResult result);

	public void clear();

	public void onLowMemory();

	/**
	 * @return the cached result for these parameters, or null
	 */
	public DownloadResult getFromCache(DownloadParameters params);

}
