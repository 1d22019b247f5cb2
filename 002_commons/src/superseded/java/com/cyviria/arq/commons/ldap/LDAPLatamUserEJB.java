/*
 * Stateless bean that serves user lookups through an LDAPProviderManager built from the injected
 * configuration, with results cached by MethodCacheInterceptor under three named caches. A lookup
 * by Subject takes the network logon from the first principal whose class name contains "User" and
 * delegates to the lookup by name. If that lookup fails, it returns a user assembled from the
 * Subject's principals instead. Every user loaded by name or by group is handed to the login
 * listeners found by the package scan, and clearUsersCache empties only the group cache.
 */
package com.cyviria.arq.commons.ldap;

import com.cyviria.arq.commons.appconfig.properties.AppConfig;
import com.cyviria.arq.commons.appconfig.properties.AppConfigInterceptor;
import com.cyviria.arq.commons.cache.MethodCacheConfig;
import com.cyviria.arq.commons.cache.MethodCacheInterceptor;
import com.cyviria.arq.commons.cache.MethodCacheManagerService;
import com.cyviria.arq.commons.ldap.annotations.LoginListener;
import com.cyviria.arq.commons.ldap.listeners.LDAPLoginListener;
import com.cyviria.arq.commons.util.LocalJNDI;

import java.security.Principal;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.naming.NamingException;
import javax.security.auth.Subject;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LATAM LDAP Service. Provide LatamUser information. Only works with the weblogic application server.
 */
@Stateless(name="LATAM LDAP Services", mappedName="ejb/LATAMLdapLatamUser", description="EJB for get user information from the latam active directory.")
@Interceptors(value = {AppConfigInterceptor.class})
public class LDAPLatamUserEJB implements LDAPLatamUserService {

	private static final Logger logger = LoggerFactory.getLogger(LDAPLatamUserEJB.class);
	// Scans the whole com.cyviria package tree once, when the class loads. Every type found is
	// instantiated anew for each notified user.
	private static final Set<Class<?>> definedListeners = new Reflections("com.cyviria").getTypesAnnotatedWith(LoginListener.class);

	// Injected configuration marked by @AppConfig, read by init and by the lazy setup in each
	// lookup method.
	@AppConfig private Properties ldapProps;
	// Stays null while getInstance keeps failing, so each lookup method tries getInstance again
	// until it succeeds.
	private LDAPProviderManager providerManager = null;

	@PostConstruct
	void init() {
		try {
			// On failure the error is only logged, the bean is still created, and providerManager
			// stays null until a lookup sets it up.
			providerManager = LDAPProviderManager.getInstance(ldapProps);
		} catch (LDAPProviderException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/** 
	 * @see com.cyviria.arq.commons.ldap.LDAPLatamUserService#getLDAPLatamUser(javax.security.auth.Subject)
	 */
	@Override
	@Interceptors(MethodCacheInterceptor.class)
	@MethodCacheConfig(cacheName = "LDAPLatamUserByAuthenticatedUser", maxLifeSeconds = 3600, maxObjects = 50)
	public LDAPLatamUser getLDAPLatamUser(Subject authenticatedUser) throws LDAPLatamUserException {
		String networkLogon = null; 
		// Principals are matched by simple class name, so any principal class whose name contains
		// "User" qualifies, and the first one found supplies the logon.
		for ( Principal p : authenticatedUser.getPrincipals() ) {
			String principalClassName = p.getClass().getSimpleName();
			if ( principalClassName.contains("User") ) {
				networkLogon = p.getName();
				break;
			}
		}
		
		if ( networkLogon == null ) {
			throw new LDAPLatamUserException("Can't get the network logon from the authenticated user.");
		}
		
		if ( logger.isDebugEnabled() ) {
			logger.debug( new StringBuilder().append("Retrieving ").append(networkLogon).append(" info from ldap.").toString() );
		}
		try {
			// A direct call on this instance, so the interceptors on the string overload,
			// including its cache, do not run for it.
			return getLDAPLatamUser(networkLogon);
		} 
		// Try to get from the weblogic subject
		catch (LDAPLatamUserException e) {
			// Any failure of the lookup lands here, including a manager that still can't be
			// created, and the user is then built from the Subject alone.
			logger.warn("Can't obtain user data from ldap context. Possible missing of configuration properties.");
			LDAPLatamUser out = new LDAPLatamUser();
			
			// Unlike the first loop this one doesn't stop, so a later "User" principal overwrites
			// the earlier fields. For example, a principal of class UserPrincipal named "jdoe" and
			// one of class GroupPrincipal named "Admins" give networkLogon and firstName "jdoe",
			// the fixed mail and bp strings, and one group "Admins".
			for ( Principal p : authenticatedUser.getPrincipals() ) {
				String principalClassName = p.getClass().getSimpleName();
				
				if ( principalClassName.contains("User") ) {
					out.setNetworkLogon(p.getName());
					out.setFirstName(p.getName());
					out.setMail("no-name@no-mail.com");
					out.setBp("no-bp-number");
				}
				else if ( principalClassName.contains("Group") ) {
					out.addGroup(p.getName());
				}
			}
			// The assembled user is not passed to the login listeners.
			return out;
		}
	}

	/** 
	 * @see com.cyviria.arq.commons.ldap.LDAPLatamUserService#getLDAPLatamUser(java.lang.String)
	 */
	@Override
	@Interceptors(MethodCacheInterceptor.class)
	@MethodCacheConfig(cacheName = "LDAPLatamUserByNetworkLogon", maxLifeSeconds = 3600, maxObjects = 100)
	public LDAPLatamUser getLDAPLatamUser(String networkLogon) throws LDAPLatamUserException {
		try {
			if (providerManager == null) {
				providerManager = LDAPProviderManager.getInstance(ldapProps);
			}
			LDAPLatamUser user =  providerManager.getUser(networkLogon);
			// Listeners run before the user is returned, so a listener class that can't be
			// instantiated fails the whole lookup.
			informToLoginListeners(user);
			return user;
		} catch (LDAPProviderException e) {
			throw new LDAPLatamUserException(e);
		}
	}

	/**
	 * @see com.cyviria.arq.commons.ldap.LDAPLatamUserService#getUsersInGroup(java.lang.String)
	 */
	@Override
	@Interceptors(MethodCacheInterceptor.class)
	@MethodCacheConfig(cacheName = "LDAPLatamUsersInGroups", maxLifeSeconds = 3600, maxObjects = 10)
	public List<LDAPLatamUser> getUsersInGroup(String groupName) throws LDAPLatamUserException {
		try {
			if (providerManager == null) {
				providerManager = LDAPProviderManager.getInstance(ldapProps);
			}
			List<LDAPLatamUser> users = providerManager.getUsersInGroup(groupName);
			// Members are announced in list order; one failure ends the call after the earlier
			// members were already announced.
			for ( LDAPLatamUser user : users ) {
				informToLoginListeners(user);
			}
			return users;
		} catch (LDAPProviderException e) {
			throw new LDAPLatamUserException(e);
		}
	}

	/** 
	 * @see com.cyviria.arq.commons.ldap.LDAPLatamUserService#clearUsersCache()
	 */
	@Override
	public void clearUsersCache() throws LDAPLatamUserException {
		try {
			MethodCacheManagerService cacheSvc = LocalJNDI.lookupEJB(MethodCacheManagerService.class);
			// Only the group cache is cleared; the two per-user caches keep their entries for up
			// to their 3600-second lifetime.
			cacheSvc.clearCache("LDAPLatamUsersInGroups");
		} catch (NamingException e) {
			throw new LDAPLatamUserException("Can't clear the user cache.", e);
		}
	}
	
	/**
	 * Notify every class annotated with {@link LoginListener} that implements {@link LDAPLoginListener} about the loaded user.
	 * @param user The loaded user.
	 * @throws LDAPLatamUserException when a listener can't be instantiated.
	 */
	private void informToLoginListeners(LDAPLatamUser user) throws LDAPLatamUserException {
		// Scanned classes that don't implement LDAPLoginListener are still instantiated and then
		// skipped. A class with no accessible no-argument constructor makes newInstance throw,
		// which ends the notification.
		for ( Class<?> listener : definedListeners ) {
			try {
				Object obj = listener.newInstance();
				if ( obj instanceof LDAPLoginListener) {
					((LDAPLoginListener)obj).postLoginActions(user);
				}
			} catch (IllegalAccessException e) {
				throw new LDAPLatamUserException(e.getMessage(),e);
			} catch (InstantiationException e) {
				throw new LDAPLatamUserException(e.getMessage(),e);
			} catch (ClassCastException e) {
				throw new LDAPLatamUserException(e.getMessage(),e);
			}
		}
	}
}
