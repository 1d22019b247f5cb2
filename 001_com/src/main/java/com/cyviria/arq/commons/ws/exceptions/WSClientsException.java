package com.cyviria.arq.commons.ws.exceptions;

/**
 * Exception class for clients errors
 */
public class WSClientsException extends Exception {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -4105953059591192205L;
	
	/**
	 * Initializes new instance of {@link WSClientsException}
	 */
	public WSClientsException(){
		super();
	}
	
	/**
	 * Initializes new instance of {@link WSClientsException}
	 * @param message	Error message detail
	 * @param cause	Embedded root cause exception
	 */
	public WSClientsException(String message, Throwable cause) {
		// Keeps the cause so getCause() and stack traces show the underlying client failure.
		super(message, cause);
	}
	
	/**
	 * Initializes new instance of {@link WSClientsException}
	 * @param message	Error message detail
	 */
	public WSClientsException(String message){
		super(message);
	}
	
	/**
	 * Initializes new instance of {@link WSClientsException}
	 * @param cause	Embedded root cause exception
	 */
	public WSClientsException(Throwable cause){
		// Per Throwable, the message becomes cause.toString() when cause is non-null.
		super(cause);
	}

}
