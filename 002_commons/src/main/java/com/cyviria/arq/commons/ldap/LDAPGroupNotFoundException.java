package com.cyviria.arq.commons.ldap;

/**
 * An exception triggered when was not possible to find a specific group in the ldap directory provider.
 */
public class LDAPGroupNotFoundException extends LDAPProviderException {
	/**
	 * This extends LDAPProviderException, so catch blocks for that type also catch it. Catch this
	 * type first to handle a missing group separately.
	 */
	private static final long serialVersionUID = 5491648323929843023L;

	/**
	 * Construcor.
	 */
	public LDAPGroupNotFoundException() {
		super();
	}

	/**
	 * @param message the message to show.
	 */
	public LDAPGroupNotFoundException(String message) {
		super(message);
	}

	/**
	 * @param cause the inner exception.
	 */
	public LDAPGroupNotFoundException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message exception message.
	 * @param cause inner exception
	 */
	public LDAPGroupNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
