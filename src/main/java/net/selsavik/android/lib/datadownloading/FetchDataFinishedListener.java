package net.selsavik.android.lib.datadownloading;

import net.selsavik.android.lib.datadownloading.model.CommunicationEvent;

/**
 * Told on the main thread when a fetch has finished, with its status and parsed result.
 */
public interface FetchDataFinishedListener {

	public void onFetchDataFinished(CommunicationEvent resultEvent);

}
