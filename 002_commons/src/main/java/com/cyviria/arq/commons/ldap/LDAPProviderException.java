package com.cyviria.arq.commons.ldap;

/**
 * An exception triggered when some error occur during an LDAP operations.
 */
public class LDAPProviderException extends Exception {
	private static final long serialVersionUID = 4291520896813495908L;

	/**
	 * The constructors are public, unlike those of the package's other base exceptions, so
	 * subclasses and code in other packages can create it.
	 */
	public LDAPProviderException() {
		super();
	}

	public LDAPProviderException(String message, Throwable cause) {
		super(message, cause);
	}

	public LDAPProviderException(String message) {
		super(message);
	}

	public LDAPProviderException(Throwable cause) {
		super(cause);
	}

}
