/*
 * Serves directory user lookups as a singleton EJB that delegates to the shared
 * LDAPProviderManager, building it from the injected application properties at startup or, if that
 * failed, at the next lookup. Each user a directory lookup returns is passed to every class
 * annotated as a login listener before it leaves. When the directory lookup for a subject fails, a
 * user is assembled from the subject's principals instead. Results are cached per method by the
 * cache interceptor, and clearUsersCache empties only the group cache.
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
import com.cyviria.arq.commons.util.Reflections;

import java.security.Principal;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.interceptor.Interceptors;
import javax.naming.NamingException;
import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton(name = "LATAM_LDAP_Services_wl12", description = "EJB for get user information from the latam active directory.")
@Interceptors(AppConfigInterceptor.class)
public class LDAPLatamUserEJB implements LDAPLatamUserService {

	private static final Logger logger = LoggerFactory.getLogger(LDAPLatamUserEJB.class);

	/**
	 * Scanned once when the class loads; listener classes that appear later are not seen.
	 */
	private static final Set<Class<?>> definedListeners = Reflections.getBusinessReflections().getTypesAnnotatedWith(LoginListener.class);

	@AppConfig
	private Properties ldapProps;

	/**
	 * Stays null while provider set-up fails; each lookup retries getInstance until it succeeds.
	 */
	private LDAPProviderManager providerManager = null;

	@PostConstruct
	void init() {
		// A provider setup failure is only logged, so deployment continues; each lookup then tries
		// the set-up again.
		try {
			this.providerManager = LDAPProviderManager.getInstance(ldapProps);
		} catch (LDAPProviderException e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	@Interceptors(MethodCacheInterceptor.class)
	@MethodCacheConfig(cacheName = "LDAPLatamUserByAuthenticatedUser", maxLifeSeconds = 3600, maxObjects = 50)
	public LDAPLatamUser getLDAPLatamUser(Subject authenticatedUser) throws LDAPLatamUserException {

		String networkLogon = null;
		// The logon is the name of the first principal, in the set's iteration order, whose class
		// simple name contains "User".
		for (Principal p : authenticatedUser.getPrincipals()) {
			String principalClassName = p.getClass().getSimpleName();
			if (principalClassName.contains("User")) {
				networkLogon = p.getName();
				break;
			}
		}
		if (networkLogon == null) { throw new LDAPLatamUserException("Can't get the network logon from the authenticated user."); }
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Retrieving ").append(networkLogon).append(" info from ldap.").toString());
		}
		try {
			// Any directory failure, including an unknown user, falls through to the
			// principal-based fallback instead of propagating.
			return getLDAPLatamUser(networkLogon);
		} catch (LDAPLatamUserException e) {
			logger.warn("Can't obtain user data from ldap context. Possible missing of configuration properties.");
		}

		// Fallback: build the user from the principals of the authenticated subject.
		LDAPLatamUser out = new LDAPLatamUser();
		for (Principal p : authenticatedUser.getPrincipals()) {
			String principalClassName = p.getClass().getSimpleName();
			if (principalClassName.contains("User")) {
				// Placeholder mail and bp mark a user not found in the directory; with several
				// User principals, the last one seen wins.
				out.setNetworkLogon(p.getName());
				out.setFirstName(p.getName());
				out.setMail("no-name@no-mail.com");
				out.setBp("no-bp-number");
			} else if (principalClassName.contains("Group")) {
				// Group principals become groups, trimmed and deduplicated by addGroup.
				out.addGroup(p.getName());
			}
		}
		return out;
	}

	@Override
	@Interceptors(MethodCacheInterceptor.class)
	@MethodCacheConfig(cacheName = "LDAPLatamUserByNetworkLogon", maxLifeSeconds = 3600, maxObjects = 100)
	public LDAPLatamUser getLDAPLatamUser(String networkLogon) throws LDAPLatamUserException {
		try {
			if (providerManager == null) {
				providerManager = LDAPProviderManager.getInstance(ldapProps);
			}
			LDAPLatamUser user = providerManager.getUser(networkLogon);
			// Listeners run before the user is returned, and a listener failure turns the whole
			// lookup into an LDAPLatamUserException.
			informToLoginListeners(user);
			return user;
		} catch (LDAPProviderException e) {
			throw new LDAPLatamUserException(e);
		}
	}

	@Override
	@Interceptors(MethodCacheInterceptor.class)
	@MethodCacheConfig(cacheName = "LDAPLatamUsersInGroups", maxLifeSeconds = 3600, maxObjects = 10)
	public List<LDAPLatamUser> getUsersInGroup(String groupName) throws LDAPLatamUserException {
		try {
			if (providerManager == null) {
				providerManager = LDAPProviderManager.getInstance(ldapProps);
			}
			// Users from all providers are concatenated; a failing provider is only logged by the
			// manager, so the list may be partial or empty.
			List<LDAPLatamUser> users = providerManager.getUsersInGroup(groupName);
			for (LDAPLatamUser user : users) {
				informToLoginListeners(user);
			}
			return users;
		} catch (LDAPProviderException e) {
			throw new LDAPLatamUserException(e);
		}
	}

	@Override
	public void clearUsersCache() throws LDAPLatamUserException {
		try {
			MethodCacheManagerService cacheSvc = LocalJNDI.lookupEJB(MethodCacheManagerService.class);
			// Only the group cache is cleared; the two per-user caches are left as they are.
			cacheSvc.clearCache("LDAPLatamUsersInGroups");
		} catch (NamingException e) {
			throw new LDAPLatamUserException("Can't clear the user cache.", e);
		}
	}

	private void informToLoginListeners(LDAPLatamUser user) throws LDAPLatamUserException {
		for (Class<?> listener : definedListeners) {
			try {
				// A new listener instance is made for each user, so instance fields don't carry
				// over between users; each class needs an accessible no-argument constructor, and
				// classes not implementing LDAPLoginListener are skipped.
				Object obj = listener.newInstance();
				if (obj instanceof LDAPLoginListener) {
					((LDAPLoginListener) obj).postLoginActions(user);
				}
			} catch (IllegalAccessException e) {
				throw new LDAPLatamUserException(e.getMessage(), e);
			} catch (InstantiationException e) {
				throw new LDAPLatamUserException(e.getMessage(), e);
			} catch (ClassCastException e) {
				throw new LDAPLatamUserException(e.getMessage(), e);
			}
		}

	}
}
