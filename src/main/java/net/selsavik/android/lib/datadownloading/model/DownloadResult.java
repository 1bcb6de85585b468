/*
 * Carries the state of one download through its life cycle: the request parameters, the HTTP
 * connection or Apache response, the data stream a parser reads, and the CommunicationEvent that
 * parsers fill with status, result and error cause. A retry delay is kept together with the
 * earliest time a retry may start.
 */
package net.selsavik.android.lib.datadownloading.model;

import java.io.InputStream;
import java.net.HttpURLConnection;

import net.selsavik.android.lib.datadownloading.DownloadParameters;

import org.apache.http.HttpResponse;

/**
 * Wrapper class to handle interactions within the download life-cycle.
 *
 */
public class DownloadResult {

	/**
	 * Default delay of 1000 * 60 * 2 = 120000 ms. earliestRetry stays 0 until setBackOff is
	 * called, so a fresh instance may retry at once.
	 */
	private long backOff = 1000 * 60 * 2;

	private HttpURLConnection connection;

	private InputStream dataInputStream;

	private long earliestRetry;

	private DownloadParameters params;

	private HttpResponse response;

	/**
	 * A new event has status CLIENT_ERROR until the pipeline or a parser sets another status.
	 */
	private CommunicationEvent resultEvent = new CommunicationEvent();

	/**
	 * Constructor
	 */
	public DownloadResult (DownloadParameters downloadParams) {
		this.params = downloadParams;
	}

	/**
	 * Only the parameters go through the DownloadParameters copy constructor. Connection, stream,
	 * response and result event are the same objects in both instances, so closing the stream or
	 * changing the event affects the original too.
	 */
	public DownloadResult (DownloadResult original) {
		this.backOff = original.backOff;
		this.connection = original.connection;
		this.dataInputStream = original.dataInputStream;
		this.earliestRetry = original.earliestRetry;
		this.params = new DownloadParameters( original.params );
		this.response = original.response;
		this.resultEvent = original.resultEvent;
	}

	public long getBackOff() {
		return backOff;
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	public InputStream getDataInputStream() {
		return dataInputStream;
	}

	public long getEarliestRetry() {
		return earliestRetry;
	}

	public DownloadParameters getParams() {
		return params;
	}

	public HttpResponse getResponse() {
		return response;
	}

	public CommunicationEvent getResultEvent() {
		return resultEvent;
	}


	/**
	 * The deadline is taken from the clock at call time and the given value. For example,
	 * setBackOff(120000) at time t sets earliestRetry to t + 120000.
	 */
	public void setBackOff(long backOff) {
		earliestRetry = System.currentTimeMillis() + backOff;
		this.backOff = backOff;
	}

	public void setConnection (HttpURLConnection connection) {
		this.connection = connection;
	}

	public void setDataInputStream(InputStream dataInputStream) {
		this.dataInputStream = dataInputStream;
	}

	public void setParams(DownloadParameters params) {
		this.params = params;
	}
	public void setResponse(HttpResponse response) {
		this.response = response;
	}

	public void setResultEvent(CommunicationEvent resultEvent) {
		this.resultEvent = resultEvent;
	}

}
