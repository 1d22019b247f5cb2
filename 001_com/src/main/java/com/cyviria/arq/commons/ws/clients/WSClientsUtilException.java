/*
 * Checked exception raised when a client's class, constructor, port getter or service properties
 * cannot produce a configured binding provider; it carries a message and, optionally, a cause.
 */
package com.cyviria.arq.commons.ws.clients;

/**
 * WebService Agile - Client Utility Class Exception.
 */
@Deprecated
public class WSClientsUtilException extends Exception {

	/**
	 * Serial ID. 
	 */
	private static final long serialVersionUID = -4105953059591192204L;

	public WSClientsUtilException() {
		super();
	}

	public WSClientsUtilException(String message, Throwable cause) {
		super(message, cause);
	}

	public WSClientsUtilException(String message) {
		super(message);
	}

	public WSClientsUtilException(Throwable cause) {
		super(cause);
	}
}
