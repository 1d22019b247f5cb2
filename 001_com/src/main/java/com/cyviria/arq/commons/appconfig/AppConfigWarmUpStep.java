package com.cyviria.arq.commons.appconfig;

import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.logger.LoggerUtil;
import com.cyviria.arq.commons.logger.LoggerUtilException;
import com.cyviria.arq.commons.warmup.WarmUpStep;
import com.cyviria.arq.commons.warmup.WarmUpStepException;
import com.cyviria.arq.commons.warmup.WarmUpStepInteface;

import java.util.Properties;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link WarmUpStep} used to set up instances of {@link Properties} with the
 * contents of the configuration files kept at the <tt>app-config</tt> folder.
 * 
 */
@ApplicationScoped
@WarmUpStep(priority = Integer.MAX_VALUE)
public class AppConfigWarmUpStep implements WarmUpStepInteface {

	/**
	 * Order matters. Logging is configured first so the later steps log through it, and the
	 * default file must be registered before steps 3 and 4 read the default properties.
	 */
	@Override
	public void execute() throws WarmUpStepException {
	
		// Set before anything else, so a JBoss logging lookup made later picks slf4j.
		System.setProperty("org.jboss.logging.provider", "slf4j"); // Select the logging provider used by the application.
		
		// 1. Logging Configuration --------------------------------------------------//
		
		String appName = AppConfigUtil.getAppName();
		
		// With application name "billing" this reads "/billing/log4j.properties" from the class
		// path.
		String fileNamePath = "/" + appName + "/" + "log4j.properties";
		LoggerUtil.setResourceName(fileNamePath);
		try {
			LoggerUtil.initLogger();
		} catch (LoggerUtilException e) {
			throw new WarmUpStepException("Can't access the log4j.properties file for " + appName + " application.", e);
		}
		
		// 2. Prepare Application Default Property File --------------------------------//
		
		String configFileName = appName + ".properties";
		try {
			// Loads the default file now, so a missing or unreadable file fails the warm-up rather
			// than a later lookup.
			AppConfigUtil.setDefaultConfigFile(appName, configFileName);
		} catch (AppConfigException e) {
			throw new WarmUpStepException("Can't acess properties file for " + appName + ".", e);
		}
		
		// 3. Set System Properties that use the "system" prefix -------------------- //
		
		this.setSystemProperties();
		
		// 4. Debug Application Properties -------------------------------------------//
		
		this.debugApplicationProperties();

	}
	
	/**
	 * Set system properties with the values of the default property file.
	 */
	private void setSystemProperties() {
		
		// 1. Get a Logger instance to output info about the process.
		
		Logger logger = LoggerFactory.getLogger(AppConfigWarmUpStep.class);
		
		// 2. Get properties used by the application.
		
		Properties appProperties = AppConfigUtil.getApplicationProperties();
		
		// 3. Set system properties.
		
		for (Object key : appProperties.keySet()){
			
			// Example: "system.http.proxyHost=proxy" sets the "http.proxyHost" system property to
			// "proxy". Keys without the prefix are left alone. If the default file can't be read,
			// the properties are empty and nothing is set.
			String keyAsString = key.toString();
			
			// 3.1 Determine if we must set a system property based on the prefix "system".
			
			if (keyAsString.startsWith("system.")) {
				
				// 3.2 Parse the key.
				
				String systemKey = keyAsString.substring("system.".length());
				
				// 3.3 Parse the value.
				
				String systemValue = appProperties.getProperty(keyAsString);
				
				// 3.4 Set System property.
				
				logger.warn("Setting \"" + systemKey + "\" system property a value of \"" + systemValue + "\".");
				// Replaces any value the JVM already had for that key.
				System.setProperty(systemKey, systemValue);
				
			}
			
		}
		
	}
	
	/**
	 * Log the properties used by the application on the current context.
	 */
	private void debugApplicationProperties() {
		
		// 1. Get a Logger instance and verify debug.
		
		Logger logger = LoggerFactory.getLogger(AppConfigWarmUpStep.class);
		
		// The listing is built only when debug output is enabled.
		if (logger.isDebugEnabled()){
			
			// 2. Build debug message.
			
			StringBuilder out = new StringBuilder();
			
			out.append("\nApplication Properties:\n");
			
			Properties appProperties = AppConfigUtil.getApplicationProperties();
			
			Set<Object> keys = appProperties.keySet();
			// Properties is a hash table, so entries appear in no particular order, not the file's
			// order.
			for (Object key : keys) {
				
				out.append("\t")
				.append(key.toString())
				.append(" = ")
				.append(appProperties.get(key).toString())
				.append("\n");
				
			}
			out.append("---- end of properties file ----\n");
			
			// 3. Print message.
			
			logger.debug(out.toString());
			
		}
		
	}
	
}
