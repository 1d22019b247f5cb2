package com.cyviria.arq.commons.appconfig.properties;

import java.io.InputStream;
import java.util.Properties;

import javax.ejb.Local;

/**
 * Local interface used to provide operations support to the
 * {@link AppConfigUtil} class.
 */
@Local
public interface AppConfigManagerService {
	
    /**
     * Causes the {@link AppConfigUtil} instances to re-read their
     * configuration files.
     * 
     * @throws AppConfigManagerException in case the re-loading fails.
     */
    void reloadProperties() throws AppConfigManagerException;
	
	/**
	 * Retrieves an InputStream from the app-config folder of this application.
	 * 
	 * @param resourceName the name of the resource within the app-config folder.
	 * @throws AppConfigManagerException in case the resource can't be found.
	 */
	InputStream getResourceFromAppFolder(String resourceName) throws AppConfigManagerException;
	
    /**
     * Retrieve an instance with the main application properties.
     * 
     * @return instance with the main application properties.
     */
    Properties getApplicationPropertiesFile();
	
}
