/*
 * Reads XML from the result's input stream into the target class using Simple XML's Persister. On
 * success the object is stored in the result event and the status is left unchanged. Any Exception
 * sets CLIENT_ERROR and stores the cause. The one-argument overload uses the target class from the
 * download parameters.
 */
package net.selsavik.android.lib.datadownloading.parser;

import com.selsavik.androidstdlib.utils.DebugingUtils;

import java.io.InputStream;

import net.selsavik.android.lib.datadownloading.DataFetcher;
import net.selsavik.android.lib.datadownloading.model.CommunicationEvent;
import net.selsavik.android.lib.datadownloading.model.DownloadResult;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Class that parses XML input to the wanted object class.
 * 
 * Writes {@link CommunicationEvent} with HttpStatus and resulting data to {@link DownloadResult}
 */
public class SimpleXmlParser implements KwDataParser {

	@Override
	public void parseData(DownloadResult result) {
		parseData(result, result.getParams().getTargetClass());
	}

	@Override
	public void parseData(DownloadResult result, Class<? extends Object> targetClass) {
		InputStream savedData = result.getDataInputStream();
		CommunicationEvent resultEvent = result.getResultEvent();
		try {
			// A new Persister is built for each call, so no serializer state is shared between
			// parses.
			Serializer deserializer = new Persister();
			// The stream is not closed here; the caller closes it.
			Object resultObject = deserializer.read(targetClass, savedData);
			resultEvent.setResult(resultObject);
		} catch ( Exception e ) {
			// Catching Exception covers both checked and runtime exceptions from reading. Errors
			// such as OutOfMemoryError are not caught here.
			DebugingUtils.e( DataFetcher.LOG_DOWNLOADING_TAG,  "Exception " + e.getMessage(), e );
			resultEvent.setErrorCause( e );
			DebugingUtils.e( DataFetcher.LOG_DOWNLOADING_TAG, "Simple Xml Parser was not successful parsing");
			resultEvent.setStatus( CommunicationEvent.CLIENT_ERROR);
		}
	}

}
