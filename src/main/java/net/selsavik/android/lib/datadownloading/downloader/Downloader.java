package net.selsavik.android.lib.datadownloading.downloader;

import net.selsavik.android.lib.datadownloading.DownloadParameters;
import net.selsavik.android.lib.datadownloading.model.DownloadResult;

/**
 * Runs one request and writes a successful body to the file cache.
 */
public interface Downloader {

	public DownloadResult downloadData(DownloadParameters downloadParams);

}
