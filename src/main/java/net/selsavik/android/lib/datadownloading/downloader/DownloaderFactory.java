/*
 * Picks a Downloader for a task from builders kept in the order they were added. getDownloader
 * asks each builder in turn, and the first whose shouldBeUsed returns true creates the downloader.
 * With no match, or no builders at all, it returns a new HttpClientDownloader.
 */
package net.selsavik.android.lib.datadownloading.downloader;

import java.util.ArrayList;

import net.selsavik.android.lib.datadownloading.DownloadParameters;

public class DownloaderFactory {
	public interface DownloaderBuilder {
		public abstract Downloader createDownloader();
		public abstract boolean shouldBeUsed(DownloadParameters downloadTask);
	}
	
	private ArrayList<DownloaderBuilder> downloaderBuilders;
	public DownloaderFactory() {
		downloaderBuilders = new ArrayList<DownloaderBuilder>();
	}

	public void addDownloaderBuilder(DownloaderBuilder downloaderBuilder) {
		downloaderBuilders.add(downloaderBuilder);
	}

	public Downloader getDownloader(DownloadParameters downloadTask) {
		for(DownloaderBuilder builder : downloaderBuilders) {
			if(builder.shouldBeUsed(downloadTask)) {
				return builder.createDownloader();
			}
		}
		
		return new HttpClientDownloader();
	}
}
