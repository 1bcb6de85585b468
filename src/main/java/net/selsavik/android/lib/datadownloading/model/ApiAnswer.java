package net.selsavik.android.lib.datadownloading.model;

import com.selsavik.androidstdlib.utils.DebugingUtils;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Helper class to handle parsing of answers to communication events.<br/>
 * <br/>
 * It is mainly used to provide a common way to parse control error output from servers<br/> 
 * and logging in a humanly readable way.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ApiAnswer {

	/**
	 * Standard text used to define a successful processing of a request by any server.
	 */
	public static final String SUCCESS = "Api::Success";
	
	
	/**
	 * Standard status code used to define a successful processing of a request by any server.
	 */
	public static final int SUCCESS_CODE = 200;
	
	/*
	 * 
	 * 
	 * Class Members
	 * 
	 * 
	 */
	
	/**
	 * Object identifier or error code set by server
	 */
	@JsonProperty("_id")
	private String id;

	/**
	 * Message set by server
	 */
	@JsonProperty
	private String message;
	
	/**
	 * List of validations of failed attributes of to be stored data
	 */
	@JsonProperty("validations")
	private Validation[] validations;
	
	/*
	 * 
	 * Static Functions
	 * 
	 */
	
	/**
	 * Utility function to let output errors of server control structure
	 */
	public static void writeApiAnswer( CommunicationEvent resultEvent ) {
		// Only a result that is an ApiAnswer is logged; a null event or any other result type is
		// skipped without output.
		if ( resultEvent != null ) {
			Object result = resultEvent.getResult();
			if ( result != null && result instanceof ApiAnswer ) {
				ApiAnswer answer = (ApiAnswer) result;
				DebugingUtils.log(ApiAnswer.class.getSimpleName(), "Server returned Error Object: " + answer.toString());
			}
		}
	}
	
	/*
	 * 
	 * 
	 * Getter & Setter
	 * 
	 * 
	 */
	
	public String getId() {
		return id;
	}
	public String getMessage() {
		return message;
	}

	/*
	 * 
	 * 
	 * Override Object
	 * 
	 * 
	 */
	@Override
	public String toString () {
		// String.valueOf keeps a null id from failing and prints it as "null", and a null message
		// is appended as "null" as well. For example, id "42" with message "Not found" gives "42
		// Not found".
		return new StringBuilder(String.valueOf(id)).append(" ").append(message).toString();
	}
}
