package com.cyviria.arq.commons.ldap;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDAPContext utility class. Get an ldap context.
 */
class LDAPContextUtil {
	private static final Logger logger = LoggerFactory.getLogger(LDAPContextUtil.class);
	
	/* Properties */
	public static final String LDAP_HOST = "ldap.host";
	public static final String LDAP_PORT = "ldap.port";
	public static final String LDAP_DOMAIN = "ldap.domain";
	public static final String LDAP_USER = "ldap.user";
	public static final String LDAP_PASSWORD = "ldap.password";
	public static final String LDAP_BASE_DN = "ldap.dn";

	/* Default properties */
	private static final String DEFAULT_LDAP_HOST = "ldap.corp.example";
	private static final String DEFAULT_LDAP_PORT = "3268";	
	private static final String DEFAULT_LDAP_DOMAIN = "corp.example";
	private static final String DEFAULT_LDAP_BASE_DN = "dc=corp,dc=example";

	/* Environment keys that carry the bind credentials */
	private static final String[] CREDENTIAL_KEYS = { Context.SECURITY_AUTHENTICATION, Context.SECURITY_PRINCIPAL, Context.SECURITY_CREDENTIALS };
	
	/**
	 * Check if the properties are correct and complete.
	 * @param properties LDAP Properties
	 * @return true when the properties are correct and complete, false when the property object has errors.
	 */
	public static boolean checkProperties(Properties properties) {
		// This mutates the caller's Properties: a missing host, port, domain or base DN gets its
		// default written in. Only user and password have no default, so a missing one returns
		// false.
		String val = null;
		
		// Host
		val = properties.getProperty(LDAP_HOST);
		if ( val == null ) {
			properties.setProperty(LDAP_HOST, DEFAULT_LDAP_HOST);
		}
		
		// Port
		val = properties.getProperty(LDAP_PORT);
		if ( val == null ) {
			properties.setProperty(LDAP_PORT, DEFAULT_LDAP_PORT);
		}
		
		// Domain
		val = properties.getProperty(LDAP_DOMAIN);
		if ( val == null ) {
			properties.setProperty(LDAP_DOMAIN, DEFAULT_LDAP_DOMAIN);
		}

		// Base DN
		val = properties.getProperty(LDAP_BASE_DN);
		if ( val == null ) {
			properties.setProperty(LDAP_BASE_DN, DEFAULT_LDAP_BASE_DN);
		}
		
		// User
		val = properties.getProperty(LDAP_USER);
		if ( val == null ) {
			return false;
		}
		
		// Password
		val = properties.getProperty(LDAP_PASSWORD);
		if ( val == null ) {
			return false;
		}
		
		return true;
	}	

	/**
	 * Get an ldap context.
	 * @return An LDAPContext.
	 * @throws LDAPContextUtilException If the ldap properties are wrong.
	 */
	public static synchronized LdapContext getLdapContext() throws LDAPContextUtilException {
		Properties defaultProp = new Properties();
		return getLdapContext(defaultProp);
	}
	
	/**
	 * Get an ldap context.
	 * @param props LDAP Properties
	 * @return An LDAPContext.
	 * @throws LDAPContextUtilException If the ldap properties are wrong.
	 */
	public static synchronized LdapContext getLdapContext(Properties props) throws LDAPContextUtilException {
		if ( ! checkProperties(props)) {
			throw new LDAPContextUtilException("Invalid ldap properties file.");
		}
		
		Hashtable<Object, Object> environment = new Hashtable<Object, Object>();

		// Name of the Initial Context Factory
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

		// Specify host and port to use for directory service
		environment.put(Context.PROVIDER_URL, new StringBuilder()
		                                            .append("ldap://").append(props.getProperty(LDAP_HOST))
		                                            .append(":").append(props.getProperty(LDAP_PORT)).toString());
        
        
		// security credentials: type of authentication to use
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");


		// authenticate as user@domain
		environment.put(Context.SECURITY_PRINCIPAL, new StringBuilder()
												          .append(props.getProperty(LDAP_USER))
												          .append("@")
												          .append(props.getProperty(LDAP_DOMAIN)).toString());
		environment.put(Context.SECURITY_CREDENTIALS, props.getProperty(LDAP_PASSWORD));
		
		try {
			// Every call opens a new context and hands it to the caller, who owns it and must
			// close it. The static synchronized methods serialize all context creation on the
			// class lock.
			LdapContext ldapContext = openWithStartTls(environment);
			logger.debug("LATAM LDAP Context initialized");
			return ldapContext;
		} catch (NamingException e) {
			// The NamingException is kept as the cause so the directory's error detail is not
			// lost.
			throw new LDAPContextUtilException("Can't obtain the ldap context for latam active directory.", e);
		}
	}

	/**
	 * Opens the context that the environment describes, and binds with its credentials only once
	 * TLS is negotiated on the connection (StartTLS), so the password never crosses the network in
	 * clear text. The JVM must trust the directory's certificate.
	 * @param environment JNDI environment, credentials included.
	 * @return An LDAPContext bound with the credentials.
	 * @throws NamingException If the directory can't be reached, TLS can't be negotiated or the bind fails.
	 */
	static LdapContext openWithStartTls(Hashtable<Object, Object> environment) throws NamingException {
		Hashtable<Object, Object> anonymous = new Hashtable<Object, Object>(environment);
		for (String key : CREDENTIAL_KEYS) {
			anonymous.remove(key);
		}
		LdapContext ldapContext = new InitialLdapContext(anonymous, null);
		try {
			((StartTlsResponse) ldapContext.extendedOperation(new StartTlsRequest())).negotiate();
			for (String key : CREDENTIAL_KEYS) {
				ldapContext.addToEnvironment(key, environment.get(key));
			}
			// Binds now, on the protected connection, so wrong credentials fail here.
			ldapContext.reconnect(null);
			return ldapContext;
		} catch (IOException e) {
			ldapContext.close();
			NamingException failure = new NamingException("Can't negotiate TLS with the directory.");
			failure.setRootCause(e);
			throw failure;
		} catch (NamingException e) {
			ldapContext.close();
			throw e;
		}
	}
}
