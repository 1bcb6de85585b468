package net.selsavik.android.lib.datadownloading.parser;

import com.jakewharton.DiskLruCache;
import com.selsavik.androidstdlib.utils.DebugingUtils;
import com.selsavik.androidstdlib.utils.StringUtils;

import java.io.InputStream;
import java.util.HashMap;

import net.selsavik.android.lib.datadownloading.DataFetcher;
import net.selsavik.android.lib.datadownloading.DownloadParameters;
import net.selsavik.android.lib.datadownloading.cache.FileCache;
import net.selsavik.android.lib.datadownloading.model.CommunicationEvent;
import net.selsavik.android.lib.datadownloading.model.DownloadResult;
import net.selsavik.android.lib.datadownloading.utils.file.FilenameUtils;

import org.apache.commons.io.IOUtils;

/**
 * Simple Interface that defines handle for retrieving data from an {@link InputStream}
 * and convert it into a wanted format.
 */
public interface KwDataParser {

	/**
	 * Method to programatically retrieve some data from a previously downloaded asset
	 */
	public void parseData( DownloadResult result );

	/**
	 * targetClass replaces the target class from the parameters for this one call.
	 */
	public void parseData( DownloadResult result, Class<? extends Object> targetClass );

	/**
	 * Utility class to use in different places to handle parsing of a set of data bytes
	 * 
	 */
	public static class ParserUtils {

		/**
		 * Used both as the parameter key and to look up the parser map by the content type value.
		 */
		public static final String CONTENT_TYPE = "Content-Type";

		

		/**
		 * Method to parse an object from the stream that has come along with an error
		 * event has occurred during download of the asset.
		 * 
		 */
		public static DownloadResult parseErrorObjectFromStream( DownloadResult result) {
			DownloadParameters params = result.getParams();
			KwDataParser parser = getParser(params);
			if ( parser == null ) {
				result.getResultEvent().setStatus( CommunicationEvent.CLIENT_ERROR);
				String message = "Could not find parser for " + params.getUrl();
				DebugingUtils.debug( DataFetcher.LOG_DOWNLOADING_TAG, message, new IllegalStateException(message) );
			} else {
				Class<? extends Object> errorClass = params.getErrorClass();
				// Without an error class nothing is parsed and only the stream is closed.
				if ( errorClass != null ) {
					// Status and cause are saved before parsing because a failing parser sets 499
					// and its own cause. Restoring them keeps the original HTTP error, while a
					// successfully parsed error object stays as the result.
					final int status = result.getResultEvent().getStatus();
					final Throwable e = result.getResultEvent().getErrorCause();
					parser.parseData(result, errorClass);
					result.getResultEvent().setStatus( status );
					result.getResultEvent().setErrorCause( e );
				}
			}
			IOUtils.closeQuietly( result.getDataInputStream() );
			return result;
		}

		/**
		 * Method to parse an object from the data within an {@link InputStream} attached to a
		 * {@link DownloadResult}.
		 * 
		 * @param result
		 * @return the given result
		 */
		public static DownloadResult parseObjectFromStream( DownloadResult result ) {
			DownloadParameters params = result.getParams();
			final int status = result.getResultEvent().getStatus();
			// Other statuses are returned unchanged, and their stream is not closed here.
			if ( status == CommunicationEvent.STATUS_OK || status == CommunicationEvent.CACHED ) {
				KwDataParser parser = getParser(params);
				if ( parser == null ) {
					CommunicationEvent resultEvent = result.getResultEvent();
					resultEvent.setStatus( CommunicationEvent.CLIENT_ERROR );
					String message = "Could not find parser for " + params.getUrl();
					DebugingUtils.debug( DataFetcher.LOG_DOWNLOADING_TAG, message, new IllegalStateException(message) );
				} else {
					DiskLruCache.Snapshot snapshot = null;
					InputStream cachedFileStream = null;
					// With no live stream, the data is read from the file cache snapshot.
					if ( result.getDataInputStream() == null ) {
						snapshot = params.getFileCache().getCachedFileStream( params );
						if ( snapshot != null ) {
							cachedFileStream = snapshot.getInputStream(FileCache.DATA_FILE_INDEX);
						}
						if ( cachedFileStream == null ) {
							result.getResultEvent().setStatus( CommunicationEvent.CLIENT_ERROR );
							DebugingUtils.e( DataFetcher.LOG_DOWNLOADING_TAG, "No input stream to parse data from");
						} else {
							result.setDataInputStream( cachedFileStream );
						}
					}
					if ( result.getDataInputStream() != null ) {
						parser.parseData(result);
					}
					// closeQuietly ignores null and IOExceptions, so the paths where the snapshot
					// or stream is null are covered.
					IOUtils.closeQuietly( snapshot );
					IOUtils.closeQuietly( cachedFileStream );
				}


				IOUtils.closeQuietly( result.getDataInputStream() );
			}
			return result;
		}

		private static KwDataParser getParser(DownloadParameters params) {
			HashMap<String, KwDataParser> parserMap = params.getParserMap();
			KwDataParser parser = null;
			if ( parserMap != null ) {
				// Content-Type is tried first and must be a String. Lookup is exact, so
				// "application/json; charset=utf-8" does not match a key of "application/json".
				Object conType = params.getParameter(CONTENT_TYPE);
				if ( conType != null && StringUtils.isNotEmpty( (String) conType) ) {
					parser = parserMap.get( (String) conType );
					if ( parser != null ) return parser;
				}
				// Fallback: the file extension of the unique identifier. A null map always yields
				// null, which callers report as status 499.
				String fileExtension = FilenameUtils.getFileExtension( params.getUniqueIdentifier() );
				parser = parserMap.get( fileExtension );
			}
			return parser;
		}
	}
}
