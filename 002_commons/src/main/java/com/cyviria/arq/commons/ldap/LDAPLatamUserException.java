/*
 * Checked exception of the LDAP user service: the bean wraps provider failures and cache-lookup
 * failures in it, and only this package can create it.
 */
package com.cyviria.arq.commons.ldap;

/**
 * LDAP Latam User exceptions.
 *
 */
public class LDAPLatamUserException extends Exception {
	private static final long serialVersionUID = -1684557567123876320L;

	LDAPLatamUserException() {
		super();
	}

	LDAPLatamUserException(String message) {
		super(message);
	}

	LDAPLatamUserException(Throwable cause) {
		super(cause);
	}

	LDAPLatamUserException(String message, Throwable cause) {
		super(message, cause);
	}
	
	
}
