/*
 * Downloads a task with Apache HttpClient and leaves the outcome in a DownloadResult instead of
 * throwing. downloadData first runs loadDataFromWeb, which sends either a multipart POST or the
 * task's own request and records the response or a client error. It then runs handleWebResponse,
 * which sends error statuses to handleError to parse an error object and writes a 200 body into
 * the task's file cache. Failures become a CLIENT_ERROR status with the cause stored on the
 * result's event.
 */
package net.selsavik.android.lib.datadownloading.downloader;

import android.os.Build;

import com.selsavik.androidstdlib.utils.DebugingUtils;
import com.selsavik.androidstdlib.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.selsavik.android.lib.datadownloading.DataFetcher;
import net.selsavik.android.lib.datadownloading.DownloadParameters;
import net.selsavik.android.lib.datadownloading.model.CommunicationEvent;
import net.selsavik.android.lib.datadownloading.model.DownloadResult;
import net.selsavik.android.lib.datadownloading.parser.KwDataParser;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientDownloader implements Downloader {
	
	public static class Builder implements DownloaderFactory.DownloaderBuilder {

		@Override
		public Downloader createDownloader() {
			return new HttpClientDownloader();
		}

		@Override
		public boolean shouldBeUsed(DownloadParameters downloadTask) {
			// Either condition alone is enough; for example, a task with a progress listener on a
			// GINGERBREAD or later device still gets this downloader.
			if(downloadTask.getProgressListener() != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				return true;
			}
			return false;
		}
		
	}

	/**
	 * Builds a POST to the task URL whose body is the entity the task creates from its multipart
	 * form data.
	 */
	private static HttpUriRequest generateMultiPart(DownloadParameters downloadParams) {
		HttpPost httpPostMulti = new HttpPost(downloadParams.getUrl());
		HttpEntity multiPartEntity = downloadParams.createPostEntity();
		httpPostMulti.setEntity(multiPartEntity);
		return httpPostMulti;
	}

	/**
	 * Stores the HTTP status on the result event, then hands the body to the error parser through
	 * the result's data stream. A Content-Type header, when present, is added to the task
	 * parameters before parsing so the parser can see it. Read failures are only logged, and the
	 * status already set stays in place.
	 */
	private static void handleError(DownloadResult dataResult) {
		HttpResponse response = dataResult.getResponse();
		StatusLine status = response.getStatusLine();
		int statusCode = status.getStatusCode();
		dataResult.getResultEvent().setStatus(statusCode);
		DebugingUtils.log(HttpClientDownloader.class.getSimpleName(), "Status Code is: " + statusCode + " reason is " + status.getReasonPhrase());

		InputStream inputStream = null;

		try {
			HttpEntity entity = response.getEntity();
			// A response without a body, such as 204, has nothing to parse.
			if(entity == null) {
				return;
			}
			// The stream given to the parser is closed in finally only after parsing has finished.
			BufferedHttpEntity bufferedEntity= new BufferedHttpEntity(entity);
			inputStream = bufferedEntity.getContent();
			dataResult.setDataInputStream(inputStream);
			Header header = response.getFirstHeader("Content-Type");
			if(header != null) {
				dataResult.getParams().addParameter(KwDataParser.ParserUtils.CONTENT_TYPE, header.getValue());
			}
			KwDataParser.ParserUtils.parseErrorObjectFromStream(dataResult);
		} catch (IOException e) {
			DebugingUtils.log(DataFetcher.LOG_DOWNLOADING_TAG, e.getClass().getSimpleName() + " " + e.getMessage(), e);
		} catch (IllegalStateException e) {
			DebugingUtils.log(DataFetcher.LOG_DOWNLOADING_TAG, e.getClass().getSimpleName() + " " + e.getMessage(), e);
		} finally {
			if(inputStream != null) {
				IOUtils.closeQuietly(inputStream);
			}
		}
	}

	/**
	 * Does nothing when no response was recorded, which happens after a failed execute. Statuses
	 * other than 200 and 304 go to handleError. For 200 and 304 the task needs a non-empty unique
	 * identifier, or the event gets CLIENT_ERROR. With an identifier, the status is stored and
	 * only a 200 body is streamed into the task's file cache, while a 304 leaves the existing
	 * cached copy to be used.
	 */
	private static void handleWebResponse(DownloadResult downloadResult) {
		HttpResponse response = downloadResult.getResponse();
		if(response != null) {
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			if(statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NOT_MODIFIED) {
				handleError(downloadResult);
			} else {
				DownloadParameters task = downloadResult.getParams();
				String saveIdentifier = task.getUniqueIdentifier();
				CommunicationEvent resultEvent = downloadResult.getResultEvent();
				if(StringUtils.isNotEmpty(saveIdentifier)) {
					resultEvent.setStatus(statusCode);
					if(statusCode != HttpStatus.SC_NOT_MODIFIED) {
						InputStream inputStream = null;

						try {
							HttpEntity entity = response.getEntity();
							BufferedHttpEntity bufferedEntity= new BufferedHttpEntity(entity);
							inputStream = bufferedEntity.getContent();
							// Any failure while buffering or writing replaces the 200 status with
							// CLIENT_ERROR and keeps the exception as the cause.
							task.getFileCache().writeResponseStream(downloadResult, inputStream);
						} catch (FileNotFoundException e) {
							writeError(resultEvent, e);
						} catch (IOException e) {
							writeError(resultEvent, e);
						} catch (IllegalStateException e) {
							writeError(resultEvent, e);
						} finally {
							if(inputStream != null) {
								IOUtils.closeQuietly(inputStream);
							}
						}
					} else {
						DebugingUtils.d(DataFetcher.LOG_DOWNLOADING_TAG, "Should load cached data");
					}
				} else {
					DebugingUtils.e(DataFetcher.LOG_DOWNLOADING_TAG, "Unique identifier filepath empty");
					resultEvent.setStatus(CommunicationEvent.CLIENT_ERROR);
				}
			}
		}
	}

	/**
	 * Creates a new DefaultHttpClient on each call, with redirects enabled. Whether a POST is
	 * built depends on the presence of multipart form data, not on the task's request; the task
	 * headers are then added to whichever request was chosen.
	 */
	private static DownloadResult loadDataFromWeb(DownloadParameters downloadParams) {
		DownloadResult downloadResult = new DownloadResult(downloadParams);
		HttpClient httpClient = new DefaultHttpClient();
		HttpClientParams.setRedirecting(httpClient.getParams(), true); 
		HttpUriRequest request;
		Map<String, Object> postBodyMap = downloadParams.getMultiPartFormData();
		if(postBodyMap != null) {
			request = generateMultiPart(downloadParams);
		} else {
			request = downloadParams.getRequest();
		}
		Map<String, String> headers = downloadParams.getHeaders();
		if(headers != null) {
			for(String key : headers.keySet()) {
				request.addHeader(key, headers.get(key));
			}
		}
		CommunicationEvent result = downloadResult.getResultEvent();
		// On any of the caught exceptions the response stays unset, which makes handleWebResponse
		// skip this result.
		try {
			HttpResponse response = httpClient.execute(request);
			downloadResult.setResponse(response);
		} catch (ClientProtocolException e) {
			catchClientProtocol(result, e);
		} catch (IOException e) {
			catchIO(result, e);
		} catch (IllegalStateException e) {
			catchIllegalState(result, e);
		}
		downloadResult.setResultEvent(result);
		return downloadResult;
	}

	/**
	 * The three catch helpers differ only in exception type: each logs the exception, sets
	 * CLIENT_ERROR and keeps the cause.
	 */
	private static void catchIllegalState(CommunicationEvent result, IllegalStateException e) {
		DebugingUtils.log(DataFetcher.LOG_DOWNLOADING_TAG, e.getClass().getSimpleName() + " " + e.getMessage(), e);
		result.setStatus(CommunicationEvent.CLIENT_ERROR);
		result.setErrorCause(e);
	}

	private static void catchIO(CommunicationEvent result, IOException e) {
		DebugingUtils.log(DataFetcher.LOG_DOWNLOADING_TAG, e.getClass().getSimpleName() + " " + e.getMessage(), e);
		result.setStatus(CommunicationEvent.CLIENT_ERROR);
		result.setErrorCause(e);
	}

	private static void catchClientProtocol(CommunicationEvent result, ClientProtocolException e) {
		DebugingUtils.log(DataFetcher.LOG_DOWNLOADING_TAG, e.getClass().getSimpleName() + " " + e.getMessage(), e);
		result.setStatus(CommunicationEvent.CLIENT_ERROR);
		result.setErrorCause(e);
	}

	/**
	 * Has the same effect as the catch helpers and is used for failures while saving a successful
	 * body.
	 */
	private static void writeError(CommunicationEvent resultEvent, Exception e) {
		DebugingUtils.log(DataFetcher.LOG_DOWNLOADING_TAG, e.getClass().getSimpleName() + " " + e.getMessage(), e);
		resultEvent.setErrorCause(e);
		resultEvent.setStatus(CommunicationEvent.CLIENT_ERROR);
	}

	@Override
	public DownloadResult downloadData(DownloadParameters task) {
		DownloadResult result = loadDataFromWeb(task);
		if(result != null) {
			handleWebResponse(result);
		}
		return result;
	}
}
