/*
 * Lifecycle listener that, before the application starts, loads the application configuration and
 * builds the LDAPProviderManager from it, so configuration or provider errors stop the startup.
 */
package com.cyviria.arq.commons.ldap;

import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weblogic.application.ApplicationException;
import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

/**
 * Initialize the LDAP Context as an singleton instance.
 */
public class Initializer extends ApplicationLifecycleListener {
	private static final Logger logger = LoggerFactory.getLogger(Initializer.class);
	
	@Override
	public void preStart(ApplicationLifecycleEvent evt) throws ApplicationException {
		logger.info("Initilizing LDAP Context for project interactions.");
		try {
			Properties properties = AppConfigUtil.getInstance().getProperties();
			// The returned manager is not kept; only the call and whether it throws matter here.
			LDAPProviderManager.getInstance(properties);
		} catch (AppConfigException e) {
			logger.error(e.getMessage(), e);
			throw new ApplicationException(e);
		} catch (LDAPProviderException e) {
			// Provider errors are passed on without a log line, unlike configuration errors above.
			throw new ApplicationException(e);
		} 
	}
}
