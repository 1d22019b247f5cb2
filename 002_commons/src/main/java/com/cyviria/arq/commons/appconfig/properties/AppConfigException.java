package com.cyviria.arq.commons.appconfig.properties;

/**
 * Exception type for the configuration manager utility classes.
 */
public class AppConfigException extends Exception {

	/** Serial ID */
	private static final long serialVersionUID = 1L;

	/**
	 * Basic Exception.
	 */
	AppConfigException() {
		// The constructors are package-private, so only classes in this package create this
		// exception. Code elsewhere can only catch it.
		super();
	}

	/**
	 * Exception with a message and the original exception.
	 */
	AppConfigException(String message, Throwable e) {
		super(message, e);
	}

	/**
	 * Exception with a simple message.
	 * 
	 * @param string
	 *            The message.
	 */
	AppConfigException(String string) {
		super(string);
	}

	/**
	 * Exception with trigger exception.
	 * 
	 * @param e
	 *            The original exception.
	 */
	AppConfigException(Throwable e) {
		super(e);
	}
}
