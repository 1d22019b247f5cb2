/*
 * Prepares an application's configuration before it starts. The application name comes from the
 * deployment id and selects both the log4j file and the default properties file, which are loaded
 * through the application class loader. Logging is set up first, then AppConfigUtil, then LDAP,
 * and failures in the first two are rethrown as ApplicationException.
 */
package com.cyviria.arq.commons.appconfig;

import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.logger.LoggerUtil;
import com.cyviria.arq.commons.logger.LoggerUtilException;

import weblogic.application.ApplicationContext;
import weblogic.application.ApplicationException;
import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;
import weblogic.utils.classloaders.GenericClassLoader;

/**
 * This class prepares the configuration loading of all the elements included on
 * this utility library.
 * 
 */
public class Initializer extends ApplicationLifecycleListener {

	private static final String logPropertyFilename = "log4j.properties";

	public void preStart(ApplicationLifecycleEvent evt)
			throws ApplicationException {
		super.preStart(evt);
		System.setProperty("org.jboss.logging.provider", "slf4j");
		// Get Application Class Loader
		ApplicationContext ctx = evt.getApplicationContext();
		GenericClassLoader appClassLoader = ctx.getAppClassLoader();
		// Get Application Name
		String appName = ctx.getApplicationId();
		// Both calls remove every match, not only a suffix: "shop_ear" becomes "shop", but
		// "my_earth_ear" becomes "myth".
		if (appName.contains("_appsdir_")) {
			appName = appName.replaceAll("_appsdir_", "");
		}
		if (appName.endsWith("_ear")) {
			appName = appName.replaceAll("_ear", "");
		}
		// Load log4j configuration file.
		String resourceName = appName + "/" + logPropertyFilename;
		// For "shop" the log4j resource is "shop/log4j.properties".
		LoggerUtil.setResourceName(appClassLoader, resourceName);
		try {
			LoggerUtil.initLogger();
		} catch (LoggerUtilException e) {
			throw new ApplicationException(
					"Can't access the log4j.properties file for " + appName
							+ " application.", e);
		}
		// Sets the defaults for Configuration Properties.
		String configResourceName = appName + ".properties";
		try {
			// This loads "shop/shop.properties" at once, so a missing or unreadable file fails the
			// start here rather than at first use.
			AppConfigUtil.setDefaultConfigFile(appClassLoader, appName,
					configResourceName);
		} catch (AppConfigException e) {
			throw new ApplicationException(
					"Can't acess properties file for " + appName + ".", e);
		}
		// Prepare LDAP
		new com.cyviria.arq.commons.ldap.Initializer().preStart(evt);
	}
}
