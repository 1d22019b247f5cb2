/*
 * Checked exception that LDAPContextUtil throws when its properties fail the check or no LDAP
 * context can be opened; its constructors are package-private.
 */
package com.cyviria.arq.commons.ldap;

/**
 * LDAPContextUtil Exception
 */
public class LDAPContextUtilException extends Exception {
	private static final long serialVersionUID = 1L;
	LDAPContextUtilException() {
		super();
	}
	LDAPContextUtilException(String message) {
		super(message);
	}
	LDAPContextUtilException(Throwable cause) {
		super(cause);
	}
	LDAPContextUtilException(String message, Throwable cause) {
		super(message, cause);
	}
}
