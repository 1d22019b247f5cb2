package com.cyviria.arq.commons.ldap;

/**
 * This exception is thrown when no user is found in LDAP search.
 */
public class LDAPUserNotFoundException extends LDAPProviderException {
	private static final long serialVersionUID = 5491648323929843023L;

	/**
	 * As a subclass of LDAPProviderException, this must be caught before that type. The manager
	 * catches it to try the next provider.
	 */
	public LDAPUserNotFoundException() {
		super();
	}

	public LDAPUserNotFoundException(String message) {
		super(message);
	}

	public LDAPUserNotFoundException(Throwable cause) {
		super(cause);
	}

	public LDAPUserNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
