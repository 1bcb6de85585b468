package net.selsavik.android.lib.datadownloading.model;

public class CommunicationEvent {

	/**
	 * Default status of every new event, so an event counts as an error until a status is set.
	 */
	public static final int CLIENT_ERROR = 499;

	/**
	 * Http status code as defined by HttpUrlConnection.
	 */
	public static final int STATUS_OK = 200;

	/**
	 * Number of an http status witch says that the underlying has been not modified
	 */
	public static final int CACHED = 304;

	public static final int HTTP_REDIRECT = 307;

	/**
	 * Some {@link Throwable} that had been thrown during processing of a data downloading event
	 * which shall be sent to UI elements with the completed event.
	 * 
	 * For "normal" errors hint to {@link ApiAnswer}.
	 */
	private Throwable errorCause;

	/**
	 * Result of parsing a set of data packed into a {@link DownloadResult}.
	 * Some parsers returned byte arrays, so it is generic.
	 */
	private Object result;

	/**
	 * Http status of the connection that loaded the information.<br/>
	 * It defaults to an error, so it must have been set defined state.
	 */
	private int status = CLIENT_ERROR;

	/*
	 * 
	 * 
	 * Static Methods
	 * 
	 * 
	 */
	/**
	 * Shortcut to the sometimes needed {@link CommunicationEvent} that flags a cached during
	 * processing by some part of the processing pipeline and has to be processed just like
	 * a loaded asset. 
	 */
	public static CommunicationEvent createEmptyCachedResult () {
		// The result stays null, so isUsable returns false for this event even though its status
		// is 304.
		CommunicationEvent event = new CommunicationEvent();
		event.setStatus(CACHED);
		return event;
	}

	/**
	 * <p>
	 * Indicates that a {@link CommunicationEvent} contains data that can be parsed and used as model
	 * classes.<br/><br/>
	 * </p>
	 * Results that are {@link KwModel}s are checked with {@link KwModel#sanitize(Object)} first.
	 * 
	 *  
	 * @see {@link KwModel#sanitize(Object)}
	 */
	public static boolean isUsable (CommunicationEvent event) {
		boolean result = false;
		if ( event != null ) {
			int resultStatus = event.getStatus();
			
			// Only 200 and 304 qualify. A 307 redirect or any other status is never usable.
			if ( resultStatus == STATUS_OK || resultStatus == CACHED ) {
				Object resultToTest = event.getResult();
				// For a KwModel, the return value of sanitize decides usability. The stored result
				// itself is not replaced.
				if ( resultToTest instanceof KwModel ) {
					resultToTest = KwModel.sanitize( resultToTest );
				}
				
				if ( resultToTest != null ) {
					result = true;
				}
			}

		}
		return result;
	}

	public static boolean isUsable (CommunicationEvent event, Class<? extends Object> targetClass) {
		// Short-circuit: targetClass is only touched when the event is usable, and a null
		// targetClass then throws NullPointerException. The check runs on the raw result, not the
		// sanitized one.
		return isUsable(event) && (targetClass.isInstance(event.getResult()));
	}



	/*
	 * 
	 * 
	 * Getter & Setter
	 * 
	 * 
	 */

	public Throwable getErrorCause() {
		return errorCause;
	}
	/**
	 * Result of parsing a set of data packed into a {@link DownloadResult}.
	 * Some parsers returned byte arrays, so it is generic.
	 */
	public Object getResult() {
		return result;
	}
	public int getStatus() {
		return status;
	}
	public void setErrorCause( Throwable errorCause) {
		this.errorCause = errorCause;
	}
	public void setResult(Object result) {
		this.result = result;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * Yields the same state as a plain new event: null result and status 499.
	 */
	public static CommunicationEvent createErrorEvent () {
		CommunicationEvent event = new CommunicationEvent();
		event.result = null;
		event.status = CLIENT_ERROR;
		return event;
	}
}
