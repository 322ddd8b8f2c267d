package com.dalvalio.exception;

/**
 * Thrown by the call-home client when a request can't be carried out.
 */
public class CallHomeException extends Exception {

	/**
	 * Takes a message only; a subclass that has a cause sets it itself.
	 */
	public CallHomeException(String message) {
		super(message);
	}
}
