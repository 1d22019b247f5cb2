/*
 * Checked exception for failures in this package's logging helpers, such as loading log4j settings
 * or changing a logger's level. Its constructors are package-private, so only code in this package
 * can create it.
 */
package com.cyviria.arq.commons.logger;

public class LoggerUtilException extends Exception {

    LoggerUtilException() {
        super();
    }

    LoggerUtilException(String message, Throwable cause) {
        super(message, cause);
    }

    LoggerUtilException(String message) {
        super(message);
    }

    LoggerUtilException(Throwable cause) {
        super(cause);
    }

    private final static long serialVersionUID = 1L;
}
