package com.cyviria.arq.commons.events.exceptions;

/**
 * <code>TransportHelperException</code> wraps transport layer exceptions
 * thrown when sending or receiving a business events.
 * 
 */
public class TransportHelperException extends BusinessEventException {

	/**
	 * Subclass of BusinessEventException, so a catch of the parent also catches transport
	 * failures.
	 */
	private static final long serialVersionUID = -2328684826486178795L;

	public TransportHelperException() {
		super();
		
	}

	public TransportHelperException(String message) {
		super(message);
	}

	public TransportHelperException(Throwable cause) {
		super(cause);
	}

	public TransportHelperException(String message, Throwable cause) {
		super(message, cause);
	}

}
