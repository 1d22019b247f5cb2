package com.cyviria.arq.commons.exceptions;

/**
 * Excepcion tirada por la fabrica cuando hay algun problema.
 * 
 */
public class LATAMExceptionFactoryException extends Exception {

	/**
	 * Raised only while reading definitions; LATAMExceptionFactory.load catches and logs it, so
	 * callers creating exceptions never see it.
	 */
	private static final long serialVersionUID = 1964820196254858406L;

	/**
	 * Constructor por defecto.
	 */
	LATAMExceptionFactoryException() {
	}

	/**
	 * Contructor por mensaje.
	 * 
	 * @param message
	 */
	LATAMExceptionFactoryException(String message) {
		super(message);
	}

	/**
	 * Constructor por causa.
	 * 
	 * @param cause
	 */
	LATAMExceptionFactoryException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor por causa y mensaje.
	 * 
	 * @param message
	 * @param cause
	 */
	LATAMExceptionFactoryException(String message, Throwable cause) {
		super(message, cause);
	}

}
