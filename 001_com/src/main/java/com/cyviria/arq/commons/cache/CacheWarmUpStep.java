package com.cyviria.arq.commons.cache;

import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.ldap.LDAPLatamUserEJB;
import com.cyviria.arq.commons.util.Reflections;
import com.cyviria.arq.commons.warmup.WarmUpStep;
import com.cyviria.arq.commons.warmup.WarmUpStepException;
import com.cyviria.arq.commons.warmup.WarmUpStepInteface;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.ejb.Singleton;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for configure the caches that was defined in the deployment EJB with the {@link MethodCacheConfig} annotation.
 */
@WarmUpStep(priority = Integer.MAX_VALUE - 500)
public class CacheWarmUpStep implements WarmUpStepInteface {

	private static final Logger logger = LoggerFactory.getLogger(CacheWarmUpStep.class);

	@Override
	public void execute() throws WarmUpStepException {

		logger.info("Initializing cache framework.");

		try {
			Properties appConfig = AppConfigUtil.getInstance().getProperties();

			// The LinkedHashSet keeps insertion order and drops repeats. LDAPLatamUserEJB is
			// configured first, and a bean found by both scans is configured only once.
			Set<Class<?>> ejbs = new LinkedHashSet<Class<?>>();
			// Added explicitly, ahead of the beans found by the business scan.
			ejbs.add(LDAPLatamUserEJB.class);

			Reflections reflections = Reflections.getBusinessReflections();
			ejbs.addAll(reflections.getTypesAnnotatedWith(Singleton.class));
			ejbs.addAll(reflections.getTypesAnnotatedWith(Stateless.class));

			for (Class<?> ejb : ejbs) {
				// Skips classes that implement an interface whose name contains
				// ".WLEnterpriseBean". The real bean class is still configured from the scan.
				if (!isGeneratedEJB(ejb)) {
					configureMethodCacheOfEJB(ejb, appConfig);
				}
			}

		} catch (AppConfigException e) {
			// If the properties cannot be read, the whole step fails and no cache is configured.
			throw new WarmUpStepException("Can't configure the Method Cache Framework.", e);
		}

	}

	/**
	 * Return true if the class is an Enterprise Bean created by Weblogic.
	 * 
	 * @param ejb
	 * @return boolean
	 */
	private boolean isGeneratedEJB(Class<?> ejb) {
		if (ejb != null) {
			for (Class<?> iface : ejb.getInterfaces()) {
				if (iface.getName().contains(".WLEnterpriseBean")) return true;
			}
		} else {
			return false;
		}

		return false;
	}

	private void configureMethodCacheOfEJB(Class<?> ejb, Properties appConfig) {

		// getMethods returns public methods, inherited ones included. Every annotated method
		// triggers its own initCache call, even when several share one cacheName.
		for (Method method : ejb.getMethods()) {
			MethodCacheConfig config = method.getAnnotation(MethodCacheConfig.class);
			if (config != null) {
				String cacheName = config.cacheName();

				// Override annotated values using the properties file.
				Integer maxObjects = overrideValue(appConfig, cacheName, "maxObjects", config.maxObjects());
				Boolean eternal = overrideValue(appConfig, cacheName, "eternal", config.isEternal());
				Integer maxLifeSeconds = overrideValue(appConfig, cacheName, "maxLifeSeconds", config.maxLifeSeconds());
				Integer idleTime = overrideValue(appConfig, cacheName, "idleTime", config.idleTime());

				MethodCacheManager.initCache(cacheName, maxObjects, eternal, maxLifeSeconds, idleTime);
			}
		}
	}

	/**
	 * This method receive the value that was declared using the {@link MethodCacheConfig} anotation and check if exists a new value declared
	 * in the properties of the application.
	 * 
	 * @param appConfig
	 * @param cacheName
	 * @param key
	 * @param annotatedValue
	 * @return
	 */
	private Integer overrideValue(Properties appConfig, String cacheName, String key, Integer annotatedValue) {

		Integer value = annotatedValue;
		// For example, cacheName "flights" and key "maxObjects" give "cache.flights.maxObjects".
		String fullKey = "cache." + cacheName + "." + key;
		if (appConfig.containsKey(fullKey)) {
			try {
				Integer oldValue = value;
				value = Integer.valueOf(appConfig.getProperty(fullKey));
				logger.warn("Override " + key + " value from " + oldValue + " to " + value + " of " + cacheName + " annotated definition.");
			} catch (NumberFormatException e) {
				// A non-numeric property value is ignored, and the annotated value is kept.
				logger.error("Can't override ");
			}

		}

		return value;

	}

	/**
	 * This method receive the value that was declared using the {@link MethodCacheConfig} anotation and check if exists a new value declared in
	 * the properties of the application.
	 * 
	 * @param appConfig
	 * @param cacheName
	 * @param key
	 * @param annotatedValue
	 * @return
	 */
	private Boolean overrideValue(Properties appConfig, String cacheName, String key, Boolean annotatedValue) {

		Boolean value = annotatedValue;
		String fullKey = "cache." + cacheName + "." + key;
		if (appConfig.containsKey(fullKey)) {
			Boolean oldValue = value;
			// Boolean.valueOf returns true only for "true", in any letter case. Any other text, a
			// misspelling included, turns the value into false instead of being rejected.
			value = Boolean.valueOf(appConfig.getProperty(fullKey));
			logger.warn("Override " + key + " value from " + oldValue + " to " + value + " of " + cacheName + " annotated definition.");

		}

		return value;

	}

}
