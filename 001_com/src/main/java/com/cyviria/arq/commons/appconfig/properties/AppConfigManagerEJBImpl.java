/*
 * Exposes the static AppConfigUtil operations as a singleton EJB behind the local
 * AppConfigManagerService interface, so callers reach reloading, resource lookup and the default
 * properties through the container. Each method delegates directly, and the two that can fail
 * rewrap AppConfigException as AppConfigManagerException with the original as cause.
 */
package com.cyviria.arq.commons.appconfig.properties;

import java.io.InputStream;
import java.util.Properties;

import javax.ejb.Singleton;

import org.apache.log4j.Logger;

/**
 * EJB implementation for {@link AppConfigManagerService} interface.
 */
@Singleton(name = "LATAM_Configuration_Manager_wl12", description = "EJB Manager for configuration files")
public class AppConfigManagerEJBImpl implements AppConfigManagerService {
	
	private static final Logger logger = Logger
			.getLogger(AppConfigManagerEJBImpl.class);
	
	@Override
    public void reloadProperties() throws AppConfigManagerException {
		logger.warn("Re-loading configuration properties.");
	    try {
	        // Reloads into each cached Properties object in place, so fields injected earlier see
	        // the new values without being set again.
	        AppConfigUtil.reloadProperties();
	    } catch (AppConfigException e) {
	        throw new AppConfigManagerException(e);
	    }
    }

	@Override
	public InputStream getResourceFromAppFolder(String resourceName)
			throws AppConfigManagerException {
		try {
			return AppConfigUtil.getResourceFromAppFolder(resourceName);
		} catch (AppConfigException e) {
			throw new AppConfigManagerException(e);
		}
	}

	@Override
	public Properties getApplicationPropertiesFile() {
		// Yields a new empty Properties if the default file can't load; the error is only logged.
		return AppConfigUtil.getApplicationPropertiesFile();
	}

}
