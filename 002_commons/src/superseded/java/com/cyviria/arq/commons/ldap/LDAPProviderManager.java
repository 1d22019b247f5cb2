package com.cyviria.arq.commons.ldap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages all implementations of {@link LDAPProvider}. Each
 * {@link LDAPProvider} must to be extended from this one and must to use
 * {@link LDAPProviderDefinition} annotation.
 */
public final class LDAPProviderManager {
	private static final Logger logger = LoggerFactory.getLogger(LDAPProviderManager.class);

	private LDAPProviderManager() {

	}

	private static final String DEFAULT_PROPERTIES = "/ldap.properties";

	// The list of providers to use separated by comma.
	private static final String LDAP_PROVIDERS_KEY = "ldap.providers";

	// Boolean (true/false) to override domain defaults.
	private static final String LDAP_OVERRIDE_KEY = "ldap.overrideDefaults";

	// The default provider.
	private static final String DEFAULT_LDAP_PROVIDER = "dummy";

	private static LDAPProviderManager instance = null;

	/**
	 * Gets the instance of {@link LDAPProviderManager}.
	 * 
	 * @param properties
	 *            The properties needed for each provider.
	 * @return The provider manager.
	 * @throws LDAPProviderException
	 */
	public final static synchronized LDAPProviderManager getInstance(Properties properties)
			throws LDAPProviderException {

		// Only the properties of the first call that sets the manager up take effect. Later calls
		// return the same instance and ignore their argument; after a failed set-up, the next call
		// tries again.
		if (instance == null) {
			LDAPProviderManager manager = new LDAPProviderManager();
			manager.init(properties);
			instance = manager;
		}

		return instance;
	}

	private final List<LDAPProvider> providers = new ArrayList<>();

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void init(Properties appProperties) throws LDAPProviderException {
		Properties properties = new Properties();

		// Load defaults domain properties.
		try {
			// A missing resource is not an error. The application properties alone are then used.
			InputStream isDefaultProperties = properties.getClass().getResourceAsStream(DEFAULT_PROPERTIES);

			if (isDefaultProperties != null) {
				try {
					properties.load(isDefaultProperties);
				} finally {
					isDefaultProperties.close();
				}
				logger.info("Loaded domain defaults LDAP configurations.");
			}
			else {
				logger.warn("Using application LDAP configuration.");
			}
		}
		catch (IOException e) {
			logger.warn("Using application LDAP configuration, due error when try to read default domain properties ("
					+ e.getMessage() + ").");
		}

		boolean overrideDefaults = false;
		try {
			// Only "true", in any letter case, enables overriding. Any other value, or no value,
			// keeps the domain defaults.
			overrideDefaults = Boolean.valueOf(appProperties.getProperty(LDAP_OVERRIDE_KEY, "false"));
		}
		catch (Exception e) {
			// Ignore error.
		}
		// Load application properties separated.
		for (Object key : appProperties.keySet()) {
			// Keep the domain defaults unless overriding is enabled.
			if (!properties.containsKey(key.toString())) {
				// Values are copied as strings. keySet() skips defaults chained inside
				// appProperties, so those are never merged.
				properties.setProperty(key.toString(), appProperties.getProperty(key.toString()));
			}
			else if (overrideDefaults) {
				logger.warn("Overriding ldap application config (" + key.toString() + ").");
				properties.setProperty(key.toString(), appProperties.getProperty(key.toString()));
			}
			else {
				logger.warn("Ignoring ldap application config (" + key.toString() + ").");
			}
		}

		// With no key at all, the name resolves to "dummy".
		String providerNames = properties.getProperty(LDAP_PROVIDERS_KEY, DEFAULT_LDAP_PROVIDER);
		// Hack used to minimize config. If one of configurations as LAN ldap
		// (old/new), is used, the lan ldap provider will set.
		if (providerNames.equals(DEFAULT_LDAP_PROVIDER)) {
			// Is lan incoming the LDAP configuration?
			if (properties.containsKey("ldap.lan.user") && properties.containsKey("ldap.lan.password")) {
				// This applies only when the resolved name is exactly "dummy", even when it was
				// set explicitly. A list such as "dummy,tam" is left as is. If both credential
				// pairs are present, the result is still "lan".
				logger.warn("LAN configuration found. Using lan provider instead of dummy provider.");
				properties.setProperty(LDAP_PROVIDERS_KEY, "lan");
				providerNames = "lan";
			}
			// Old lan incoming the LDAP configuration?
			if (properties.containsKey("ldap.user") && properties.containsKey("ldap.password")) {
				logger.warn("Older ldap lan configuration found. Using lan provider instead of dummy provider.");
				properties.setProperty(LDAP_PROVIDERS_KEY, "lan");
				providerNames = "lan";
			}
		}
		// Only annotated classes under this package are found, so a provider elsewhere can never
		// be selected.
		Reflections reflections = new Reflections("com.cyviria.arq.commons.ldap.providers");
		// Search all ldap provider annotated with LDAPProviderDefinition
		Set<Class<?>> definedProviders = reflections.getTypesAnnotatedWith(LDAPProviderDefinition.class);
		// Foreach each found provider check if must to use.
		for (Class<?> providerClass : definedProviders) {
			LDAPProviderDefinition providerDefinition = providerClass.getAnnotation(LDAPProviderDefinition.class);
			String definedProviderName = providerDefinition.name();
			// Check if the defined provider was request.
			for (String providerName : providerNames.split("\\,")) {
				if (providerName.trim().equals(definedProviderName)) {
					logger.info("Adding ldap provider: " + definedProviderName);
					LDAPProvider provider = instantiate(providerClass, properties);
					// A class that can't be instantiated as a provider is left out.
					if (provider != null) {
						providers.add(provider);
					}
				}
			}
		}
	}

	@SuppressWarnings({ "rawtypes" })
	private LDAPProvider instantiate(Class providerClass, Properties properties) throws LDAPProviderException {
		try {
			// The provider needs an accessible no-argument constructor. An LDAPProviderException
			// from init is not caught here and aborts the manager's setup.
			LDAPProvider provider = (LDAPProvider) providerClass.newInstance();
			provider.init(properties);
			return provider;
		}
		catch (IllegalAccessException | InstantiationException | ClassCastException e) {
			// Reaching this point, is safe to ignore error.
			return null;
		}
	}

	/**
	 * Performs a user search using all current implementations of
	 * {@link LDAPProvider}. The first user found is returned.
	 * 
	 * @param networkLogon
	 *            The label to search.
	 * @return A {@link LDAPLatamUser} with valid attributes.
	 * @throws LDAPProviderException
	 * 
	 */
	public LDAPLatamUser getUser(String networkLogon) throws LDAPProviderException {
		logger.debug("Getting the user information of \"" + networkLogon + "\".");
		// Only a not-found result moves on to the next provider. Any other LDAPProviderException
		// ends the search and propagates.
		for (LDAPProvider provider : providers) {
			try {
				return provider.getUser(networkLogon);
			}
			catch (LDAPUserNotFoundException e) {
				// Reaching this point, is safe to ignore this error and try
				// using
				// with another provider.
			}
		}

		// This is also reached at once when no provider was configured.
		throw new LDAPProviderException("Can't obtain a valid LDAPLatamUser for \"" + networkLogon + "\".");
	}

	/**
	 * Gets all users that belongs to a group. This method execute in all
	 * providers all search and join the results.
	 * 
	 * @param groupName
	 *            The group name.
	 * @return List of user that belongs to a group.
	 * @throws LDAPProviderException
	 */
	public List<LDAPLatamUser> getUsersInGroup(String groupName) throws LDAPProviderException {
		logger.debug("Getting users of \"" + groupName + "\" ldap group.");
		List<LDAPLatamUser> out = new ArrayList<LDAPLatamUser>();
		// Results are appended in provider order and duplicates across providers are kept.
		// Provider failures are only logged, so the result may be partial or empty but is never an
		// exception.
		for (LDAPProvider provider : providers) {
			try {
				out.addAll(provider.getUsersInGroup(groupName));
			}
			// If one of results thown LDAPGroupNotFoundException, the search
			// continue in each
			// provider, please use the log to know if group was found.
			catch (LDAPGroupNotFoundException e) {
				logger.warn(e.getMessage());
			}
			// Reaching this point, is safe to ignore this error but please use
			// the log.
			catch (LDAPProviderException e) {
				logger.warn(e.getMessage(), e.getCause());
			}
		}
		return out;
	}

	/** Test */
	public static void main(String[] args) throws Exception {

		Properties p = new Properties();
		p.setProperty(LDAP_PROVIDERS_KEY, "lan,tam");

		p.setProperty("ldap.tam.user", "example-agent");
		p.setProperty("ldap.tam.password", "<password>");

		p.setProperty("ldap.lan.user", "weblogic");
		p.setProperty("ldap.lan.password", "password");

		p.setProperty("ldap.latam.user", "weblogic");
		p.setProperty("ldap.latam.password", "password");

		LDAPProviderManager providerManager = LDAPProviderManager.getInstance(p);

		System.out.println(providerManager.providers);

		LDAPLatamUser user = providerManager.getUser("1000001");

		System.out.println("getNetworkLogon: " + user.getNetworkLogon());
		System.out.println("getFirstName: " + user.getFirstName());
		System.out.println("getLastName: " + user.getLastName());
		System.out.println("getBp: " + user.getBp());
		System.out.println("getMail: " + user.getMail());
		System.out.println("getGroups: " + user.getGroups());

	}

}
