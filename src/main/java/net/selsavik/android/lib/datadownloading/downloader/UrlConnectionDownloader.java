/*
 * Downloads a task with HttpURLConnection and stores the body in the task's file cache.
 * downloadData returns null for a null task; otherwise downloadFromWeb installs the platform HTTP
 * response cache when it is available and calls doWebRequest. doWebRequest sends the headers and
 * any multipart body, reads the status, follows 307 redirects by calling itself, and handles error
 * statuses. Only a result with status 200 and a kept connection has its body saved, after which
 * the connection is disconnected in finally. Errors come back as a result with CLIENT_ERROR and
 * the cause, not as exceptions.
 */
package net.selsavik.android.lib.datadownloading.downloader;

import android.os.Build;

import com.selsavik.androidstdlib.utils.DebugingUtils;
import com.selsavik.androidstdlib.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import net.selsavik.android.lib.datadownloading.DownloadParameters;
import net.selsavik.android.lib.datadownloading.model.CommunicationEvent;
import net.selsavik.android.lib.datadownloading.model.DownloadResult;
import net.selsavik.android.lib.datadownloading.parser.KwDataParser;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;

public class UrlConnectionDownloader implements Downloader {
	public static class Builder implements DownloaderFactory.DownloaderBuilder {
		@Override
		public Downloader createDownloader() {
			return new UrlConnectionDownloader();
		}
	
		@Override
		public boolean shouldBeUsed(DownloadParameters downloadTask) {
			// Any platform above FROYO qualifies, whatever the task asks for.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				return true;
			}
			return false;
		}
	}

	private static final String COULD_NOT_DOWNLOAD = "Could not download ";
	private static final String COULD_NOT_SAVE_DATA_FOR = "Could not save data for ";
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes, the size passed when the response cache is installed.
	 */
	private static final int CACHE_SIZE = 10 * 1024 * 1024;
	/**
	 * Used for both connecting and reading, in milliseconds, so 30 seconds each.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;

	/**
	 * Only the error stream is parsed. When the connection has no error stream, nothing is parsed
	 * and the connection is left for the caller to disconnect.
	 */
	private static void writeErrorMessage(DownloadResult downloadResult, HttpURLConnection connection) {
		if(connection != null) {
			InputStream errorStream = connection.getErrorStream();
			if(errorStream != null) {
				downloadResult.setDataInputStream(errorStream);
				KwDataParser.ParserUtils.parseErrorObjectFromStream(downloadResult);
				IOUtils.closeQuietly(errorStream);
				connection.disconnect();
			}
		}
	}
	
	/**
	 * This closes the connection's output stream once the body is written, so nothing more can be
	 * written to the request. A multipart entity has no content stream, so the entity writes itself.
	 */
	static void writePostBody(HttpEntity postEntity, OutputStream out) throws IOException  {
		try {
			postEntity.writeTo(out);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}
	
	@Override
	public DownloadResult downloadData(DownloadParameters task) {
		if(task == null) {
			return null;
		}
		return downloadFromWeb(task);
	}

    /**
     * Returns a result whose connection is set only for status 200 or 304, or for -1, which is
     * treated as 200. A 307 returns the redirected call's result. Error statuses and IOExceptions
     * are handled here and return a result without a connection. A malformed URL is thrown to the
     * caller before any connection is opened.
     */
    private DownloadResult doWebRequest(DownloadParameters downloadTask) throws MalformedURLException {
    	DownloadResult downloadResult = new DownloadResult(downloadTask);
    	HttpURLConnection connection = null;
    	URL url = new URL(downloadTask.getUrl());
		try {
			DebugingUtils.d(getClass().getSimpleName(), "url.openConnection: " );
			connection = (HttpURLConnection) url.openConnection();
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod(downloadTask.getHttpMethodName());
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(CONNECTION_TIMEOUT);
			Map<String, String> headers = downloadTask.getHeaders();
			if(headers != null) {
				for(String key : headers.keySet()) {
					String value = headers.get(key);
					connection.setRequestProperty(key, value);
				}
			}
			// Lets the installed response cache, if there is one, serve or revalidate the request.
			connection.setUseCaches(true);
			Map<String, Object> postBody = downloadTask.getMultiPartFormData();
			if(postBody != null) {
				connection.setDoOutput(true);
				// The Content-Type carries the multipart boundary.
				HttpEntity postEntity = downloadTask.createPostEntity();
				connection.setRequestProperty("Content-Type", postEntity.getContentType().getValue());
				// getOutputStream opens the connection itself, so the body is sent before the
				// explicit connect call below.
				OutputStream out = connection.getOutputStream();
				writePostBody(postEntity, out);
			}
	
			connection.connect();
			int statuscode = connection.getResponseCode();
			CommunicationEvent resultEvent = downloadResult.getResultEvent();
			// HttpURLConnection reports -1 when no valid status can be read; here that is treated
			// as 200 so the body is still read.
			if(statuscode == -1) {
				DebugingUtils.log(getClass().getSimpleName(), "No status code for " + downloadTask.getUrl());
				statuscode = HttpStatus.SC_OK;
				resultEvent.setStatus(statuscode);
			} else {
				resultEvent.setStatus(statuscode);
			}
			// A 307 is followed by calling this method again with the task's URL swapped. The URL
			// is restored afterwards, also when that call throws, and the inner result, with its
			// own connection, is returned.
			if (statuscode == HttpStatus.SC_TEMPORARY_REDIRECT) {
				String location = connection.getHeaderField("location");
				DebugingUtils.d(getClass().getSimpleName(), "HTTP redirect to " + location);
				connection.disconnect();
				String oldUrl = downloadTask.getUrl();
				downloadTask.setUrl(location);
				
				try {
					// download redirected url
					downloadResult = doWebRequest(downloadTask);
				} finally {
					// reset url to original url
					downloadTask.setUrl(oldUrl);
				}

	        	// stop download and store result
	        	return downloadResult;
	        } else if(statuscode != HttpStatus.SC_OK && statuscode != HttpStatus.SC_NOT_MODIFIED) {
				// For example, a 404 stores 404 on the event, parses any error body and returns
				// without a connection, so downloadFromWeb writes nothing.
				DebugingUtils.log(getClass().getSimpleName(), "Bad status code " + statuscode + " for " + downloadTask.getUrl());
				handleError(downloadResult, connection, null);
				connection.disconnect();
	        	// stop download and store result
				return downloadResult;
			}
		} catch (IOException e) {
			DebugingUtils.e(getClass().getSimpleName(), "error while doWebRequest, exception: " + e.getCause() + ", e " + e.getClass().getSimpleName());
			handleError(downloadResult, connection, e);
			if(connection != null) {
				connection.disconnect();
			}
        	// stop download and store result
			return downloadResult;
		}
        // Left open so that downloadFromWeb can read the body; downloadFromWeb disconnects it
        // afterwards.
        downloadResult.setConnection(connection);
        return downloadResult;
    }
    
	private DownloadResult downloadFromWeb(DownloadParameters task) {
		HttpURLConnection connection = null;
		enableHttpResponseCache(task);
		InputStream inputStream = null;
		DownloadResult result = null;
		try {
			result = doWebRequest(task);
			connection = result.getConnection();
			if(connection != null) {
				int status = result.getResultEvent().getStatus();
				// Only a 200 reaches the file cache; a 304 is just logged and relies on data
				// stored earlier.
				if (status != HttpStatus.SC_NOT_MODIFIED && (status == HttpStatus.SC_OK)) {
					 inputStream = connection.getInputStream();
					 task.getFileCache().writeResponseStream(result, inputStream);
				} else if(status == HttpStatus.SC_NOT_MODIFIED) {
					DebugingUtils.d(getClass().getSimpleName(), "Should load cached result");
				}
			}
		} catch (MalformedURLException e) {
			DebugingUtils.e(getClass().getSimpleName(), COULD_NOT_DOWNLOAD + task.getUrl(), e);
			result = new DownloadResult(task);
			result.getResultEvent().setStatus(CommunicationEvent.CLIENT_ERROR);
			result.getResultEvent().setErrorCause(e);
		} catch (IOException e) {
			DebugingUtils.e(getClass().getSimpleName(), COULD_NOT_SAVE_DATA_FOR + task.getUrl(), e);
			result = new DownloadResult(task);
			result.getResultEvent().setStatus(CommunicationEvent.CLIENT_ERROR);
			result.getResultEvent().setErrorCause(e);
		} catch (IllegalStateException e) {
			DebugingUtils.debug(getClass().getSimpleName(), COULD_NOT_SAVE_DATA_FOR + task.getUrl(), e);
			result = new DownloadResult(task);
			result.getResultEvent().setStatus(CommunicationEvent.CLIENT_ERROR);
			result.getResultEvent().setErrorCause(e);
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
			if(inputStream != null) {
				IOUtils.closeQuietly(inputStream);
			}
		}
		
		return result;
	}

	/**
	 * Finds the class by reflection so the code also runs where HttpResponseCache does not exist.
	 * It installs the cache in an http folder under the app cache directory on every download. Any
	 * exception is logged and the download goes ahead without that cache.
	 */
	private void enableHttpResponseCache(DownloadParameters task) {
		try {
			long httpCacheSize = CACHE_SIZE;
			File httpCacheDir = new File(task.getContext().getCacheDir(), "http");
			Class.forName("android.net.http.HttpResponseCache")
			.getMethod("install", File.class, long.class)
			.invoke(null, httpCacheDir, httpCacheSize);
		} catch (Exception httpResponseCacheNotAvailable) {
			DebugingUtils.log(getClass().getSimpleName(), "No cache available");
		}
	}

	/**
	 * Adds the response Content-Type, when it is non-empty, to the task parameters so the error
	 * parser can see it. It then parses the error stream and stores the exception as the cause,
	 * which is null for a plain bad status.
	 */
	private void handleError(DownloadResult downloadResult, HttpURLConnection connection, IOException e) {
		String message = "";
		if(e != null) {
			message = e.getMessage();
		}
		DebugingUtils.log(getClass().getSimpleName(), COULD_NOT_DOWNLOAD + downloadResult.getParams().getUrl() + " because of " + message, e);
		if(connection != null) {
			String headerField = connection.getHeaderField("Content-Type");
			if(StringUtils.isNotEmpty(headerField)) {
				downloadResult.getParams().addParameter(KwDataParser.ParserUtils.CONTENT_TYPE, headerField);
			}
		}
		writeErrorMessage(downloadResult, connection);
		downloadResult.getResultEvent().setErrorCause(e);
	}
	
}
