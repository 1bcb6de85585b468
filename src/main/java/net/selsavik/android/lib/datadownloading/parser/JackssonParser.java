/*
 * Reads JSON from the result's input stream with Jackson, either into a concrete class or, when no
 * class is given, into a TypeReference stored in the download parameters. On success the object is
 * stored in the result event and its status is left unchanged. On failure the status becomes
 * CLIENT_ERROR and the exception is stored as the cause. The one-argument overload takes the class
 * from the download parameters.
 */
package net.selsavik.android.lib.datadownloading.parser;

import com.selsavik.androidstdlib.utils.DebugingUtils;

import java.io.IOException;
import java.io.InputStream;

import net.selsavik.android.lib.datadownloading.model.CommunicationEvent;
import net.selsavik.android.lib.datadownloading.model.DownloadResult;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Class that parses JSON input to the wanted object class or type reference.
 * 
 * Writes {@link CommunicationEvent} with HttpStatus and resulting data to {@link DownloadResult}
 */
public class JackssonParser implements KwDataParser {

	private static final String COULD_NOT_PARSE = "Could not parse";
	/**
	 * Parameter key under which a TypeReference is stored. It is only consulted when the target
	 * class is null.
	 */
	public static final String TYPE_REFERENCE = "Type reference";

	/**
	 * One mapper is shared by every call on this parser instance.
	 */
	private ObjectMapper mapper = new ObjectMapper();
	
	@Override
	public void parseData(DownloadResult result) {
		parseData( result, result.getParams().getTargetClass());
	}
	
	@Override
	public void parseData(DownloadResult result, Class<? extends Object> targetClass) {
		InputStream savedData = result.getDataInputStream();
		CommunicationEvent resultEvent = result.getResultEvent();
		try {
			if (targetClass != null) {
				// readValue consumes the stream but does not close it here. Closing is left to the
				// caller, for example ParserUtils.
				Object resultOBject = mapper.readValue(savedData, targetClass);
				resultEvent.setResult( resultOBject );
				// Returns without touching the status, so a 200 or 304 set during download stays
				// in place.
				return;
			} else {
				
				// The cast is unchecked. A parameter of another type raises ClassCastException,
				// which none of the catch blocks below handle.
				@SuppressWarnings("unchecked")
				TypeReference<? extends Object> targetType = (TypeReference<? extends Object>) result.getParams().getParameter(TYPE_REFERENCE);
				
				if ( targetType != null ) {
					Object resultObject = mapper.readValue(savedData, targetType);
					
					result.getResultEvent().setResult( resultObject );
					
					return;
				}
				DebugingUtils.log(getClass().getSimpleName(), "No class and not type reference supplied");
				// With neither a class nor a type reference, the status is set to CLIENT_ERROR but
				// no error cause is recorded.
				result.getResultEvent().setStatus( CommunicationEvent.CLIENT_ERROR );
			}


		} catch (JsonProcessingException e) {
			
			// JsonProcessingException extends IOException in Jackson 1.x, so its catch block must
			// come before the IOException block for the code to compile.
			resultEvent.setStatus( CommunicationEvent.CLIENT_ERROR );
			resultEvent.setErrorCause( e );
			DebugingUtils.log(getClass().getSimpleName(), COULD_NOT_PARSE, e);
			
		} catch (IOException e) {
			
			resultEvent.setStatus( CommunicationEvent.CLIENT_ERROR );
			resultEvent.setErrorCause( e );
			DebugingUtils.log(getClass().getSimpleName(), COULD_NOT_PARSE, e);
			
		} catch (IllegalStateException e) {
			
			resultEvent.setStatus( CommunicationEvent.CLIENT_ERROR );
			resultEvent.setErrorCause( e );
			DebugingUtils.log(getClass().getSimpleName(), COULD_NOT_PARSE, e);
		}
	}
}
