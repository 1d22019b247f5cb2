package com.cyviria.arq.commons.ldap;

/**
 * An exception triggered when some error occur during an  internal parse operation.
 */
public class LDAPParserException extends Exception {
	private static final long serialVersionUID = -8924668442026501586L;

	/**
	 * The constructors are package-private, so only classes in this package can raise this
	 * exception.
	 */
	LDAPParserException() {
		super();
	}

	LDAPParserException(String message, Throwable cause) {
		super(message, cause);
	}

	LDAPParserException(String message) {
		super(message);
	}

	LDAPParserException(Throwable cause) {
		super(cause);
	}

}
