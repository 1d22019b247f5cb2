package com.cyviria.arq.commons.ldap;

import com.cyviria.arq.commons.ldap.providers.DummyProvider;
import com.cyviria.arq.commons.ldap.providers.LANProvider;
import com.cyviria.arq.commons.ldap.providers.LATAMProvider;
import com.cyviria.arq.commons.ldap.providers.TAMProvider;
import com.cyviria.arq.commons.util.Reflections;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide holder of the LDAP providers chosen from the merged configuration.
 */
public final class LDAPProviderManager {

	private static final Logger logger = LoggerFactory.getLogger(LDAPProviderManager.class);

	private static final String DEFAULT_PROPERTIES = "/ldap.properties";
	private static final String LDAP_PROVIDERS_KEY = "ldap.providers";
	private static final String LDAP_OVERRIDE_KEY = "ldap.overrideDefaults";
	private static final String DEFAULT_LDAP_PROVIDER = "dummy";

	private LDAPProviderManager() {
	}

	private static LDAPProviderManager instance = null;

	/**
	 * Only the properties of the first call that sets the manager up are used. Later calls return
	 * the same instance and ignore their argument; after a failed set-up, the next call tries again.
	 */
	public final synchronized static LDAPProviderManager getInstance(Properties properties) throws LDAPProviderException {
		if (instance == null) {
			LDAPProviderManager manager = new LDAPProviderManager();
			manager.init(properties);
			instance = manager;
		}
		return instance;
	}

	private final List<LDAPProvider> providers = new ArrayList<>();

	@SuppressWarnings("unchecked")
	private void init(Properties appProperties) throws LDAPProviderException {
		Properties properties = new Properties();
		// Load the default properties, if any.
		try {
			// Resource of the system class path. Its values win over application values unless
			// ldap.overrideDefaults is true.
			InputStream isDefaultProperties = ClassLoader.getSystemResourceAsStream(DEFAULT_PROPERTIES.substring(1));
			if (isDefaultProperties != null) {
				try {
					properties.load(isDefaultProperties);
				} finally {
					isDefaultProperties.close();
				}
				logger.info("Loaded domain defaults LDAP configurations (\"" + DEFAULT_PROPERTIES + "\" properties file).");
			} else {
				logger.debug("Using application LDAP configuration.");
			}
		} catch (IOException e) {
			logger.warn("Using application LDAP configuration, due an error when try to read the default domain properties (" + e.getMessage() + ").");
		}
		// Evaluate the LDAP application properties.
		{
			boolean overrideDefaults = false;
			try {
				// Boolean.valueOf is true only for "true", ignoring case. Any other value keeps
				// the file defaults.
				overrideDefaults = Boolean.valueOf(appProperties.getProperty(LDAP_OVERRIDE_KEY, "false"));
			} catch (Exception e) {
				// Ignore all misconfigurations...
			}
			// Example: file ldap.providers=lan and application ldap.providers=tam gives lan, or
			// tam when overrideDefaults is true.
			for (Object key : appProperties.keySet()) {
				// If the key doesnt exists, add it.
				if (!properties.containsKey(key.toString())) {
					properties.setProperty(key.toString(), appProperties.getProperty(key.toString()));
				}
				// If the key does exist, depending on the "LDAP_OVERRIDE_KEY" configuration,
				// override the value with the application value.
				else {
					if (overrideDefaults) {
						logger.warn("Overriding ldap application config (" + key.toString() + ").");
						properties.setProperty(key.toString(), appProperties.getProperty(key.toString()));
					} else {
						logger.warn("Ignoring ldap application config (" + key.toString() + ").");
					}
				}
			}
		}
		String providerNames = properties.getProperty(LDAP_PROVIDERS_KEY, DEFAULT_LDAP_PROVIDER);
		// If the provider is the dummy provider (default) but exists lan properties, use
		// the lan provider.
		if (providerNames.equals(DEFAULT_LDAP_PROVIDER)) {
			// Search the properties keys for user and password definition.
			if (properties.containsKey("ldap.lan.user") && properties.containsKey("ldap.lan.password")) {
				logger.warn("LAN configuration found. Using lan provider instead of dummy provider.");
				properties.setProperty(LDAP_PROVIDERS_KEY, "lan");
				providerNames = "lan";
			}
			// Search the properties keys for older user and password definition.
			if (properties.containsKey("ldap.user") && properties.containsKey("ldap.password")) {
				logger.warn("Older ldap lan configuration found. Using lan provider instead of dummy provider.");
				properties.setProperty(LDAP_PROVIDERS_KEY, "lan");
				providerNames = "lan";
			}
		}
		// Built-in providers come first in fixed order, then annotated classes. This order, not
		// the order in ldap.providers, decides query order. A name listed twice adds two
		// instances.
		Reflections reflections = Reflections.getBusinessReflections();
		Set<Class<?>> definedProviders = new LinkedHashSet<>();

		definedProviders.add(DummyProvider.class);
		definedProviders.add(LANProvider.class);
		definedProviders.add(TAMProvider.class);
		definedProviders.add(LATAMProvider.class);
		definedProviders.addAll(reflections.getTypesAnnotatedWith(LDAPProviderDefinition.class));

		for (Class<?> providerClass : definedProviders) {
			// Every class here must carry LDAPProviderDefinition. Its name is compared with each
			// trimmed, comma-separated entry of ldap.providers.
			LDAPProviderDefinition providerDefinition = providerClass.getAnnotation(LDAPProviderDefinition.class);
			String definedProviderName = providerDefinition.name();
			for (String providerName : providerNames.split("\\,")) {
				if (providerName.trim().equals(definedProviderName)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Adding ldap provider: " + definedProviderName);
					}
					LDAPProvider provider = instantiate(providerClass, properties);
					// A class that can't be instantiated as a provider is left out.
					if (provider != null) {
						providers.add(provider);
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private LDAPProvider instantiate(Class providerClass, Properties properties) throws LDAPProviderException {
		try {
			LDAPProvider provider = (LDAPProvider) providerClass.newInstance();
			provider.init(properties);
			return provider;
		} catch (IllegalAccessException e) {
			// silently ignore
		} catch (InstantiationException e) {
			// silently ignore
		} catch (ClassCastException e) {
			// silently ignore
		}
		return null;
	}

	public LDAPLatamUser getUser(String networkLogon) throws LDAPProviderException {
		if (logger.isDebugEnabled()) {
			logger.debug("Getting the user information of \"" + networkLogon + "\".");
		}
		// The first provider that returns a user wins. A not-found result moves on to the next
		// provider, and other exceptions propagate. If no provider finds the user, the search
		// fails.
		for (LDAPProvider provider : providers) {
			try {
				return provider.getUser(networkLogon);
			} catch (LDAPUserNotFoundException e) {
				// Has provider not found the user. Silently ignore.
			}
		}
		throw new LDAPProviderException("Can't obtain a valid LDAPLatamUser for \"" + networkLogon + "\".");
	}

	/**
	 * Results from all providers are concatenated without removing duplicates. A failing provider
	 * is logged and skipped, so the list may be empty.
	 */
	public List<LDAPLatamUser> getUsersInGroup(String groupName) throws LDAPProviderException {
		if (logger.isDebugEnabled()) {
			logger.debug("Getting users of \"" + groupName + "\" ldap group.");
		}
		List<LDAPLatamUser> out = new ArrayList<LDAPLatamUser>();
		for (LDAPProvider provider : providers) {
			try {
				out.addAll(provider.getUsersInGroup(groupName));
			} catch (LDAPGroupNotFoundException e) {
				logger.warn(e.getMessage());
			} catch (LDAPProviderException e) {
				logger.warn(e.getMessage(), e.getCause());
			}
		}
		return out;
	}

}
