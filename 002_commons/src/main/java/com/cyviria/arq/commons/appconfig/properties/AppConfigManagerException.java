package com.cyviria.arq.commons.appconfig.properties;

/**
 * Exception type for implementation of AppConfigManagerService.
 * 
 * @see AppConfigManagerService
 */
public class AppConfigManagerException extends Exception {

	/** Default ID */
	private static final long serialVersionUID = -2107019089917751717L;

	/**
	 * Basic Exception.
	 */
	AppConfigManagerException() {
		// The constructors are package-private. AppConfigManagerEJB wraps each AppConfigException
		// with the Throwable constructor, which keeps it as the cause.
		super();
	}

	/**
	 * Exception with a message and the original exception.
	 */
	AppConfigManagerException(String message, Throwable e) {
		super(message, e);
	}

	/**
	 * Exception with a simple message.
	 * 
	 * @param string
	 *            The message.
	 */
	AppConfigManagerException(String string) {
		super(string);
	}

	/**
	 * Exception with trigger exception.
	 * 
	 * @param e
	 *            The original exception.
	 */
	AppConfigManagerException(Throwable e) {
		super(e);
	}
}
