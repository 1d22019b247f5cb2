package com.cyviria.arq.commons.events.exceptions;

/**
 * <code>BusinessEventException</code> wraps all kind of exceptions
 * thrown during processing a business event
 * 
 */
public class BusinessEventException extends Exception {

	/**
	 * Keep this fixed while the serialized form is unchanged.
	 */
	private static final long serialVersionUID = 7392879565150927787L;

	/**
	 * Checked exception, so callers must handle or declare publishing failures; the constructors
	 * mirror Exception's.
	 */
	public BusinessEventException() {
		super();
		
	}

	public BusinessEventException(String message) {
		super(message);
	}

	public BusinessEventException(Throwable cause) {
		super(cause);
	}

	public BusinessEventException(String message, Throwable cause) {
		super(message, cause);
	}

}
