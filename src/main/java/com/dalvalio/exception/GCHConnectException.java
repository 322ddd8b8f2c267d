package com.dalvalio.exception;

/**
 * Thrown when a remote resource can't be fetched.
 */
public class GCHConnectException extends CallHomeException {

	public GCHConnectException(String message, Throwable cause) {
		super(message);
		// The parent has no constructor for a cause, and initCause may run only once per instance.
		initCause(cause);
	}
}
