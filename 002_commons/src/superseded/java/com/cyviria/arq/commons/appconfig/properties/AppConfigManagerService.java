package com.cyviria.arq.commons.appconfig.properties;

import java.io.InputStream;

import javax.ejb.Local;

/**
 * Local service for the configuration manager, exposing the reload and
 * resource lookup functionality of {@link AppConfigUtil}.
 * 
 * @see AppConfigManagerEJB
 */

@Local
public interface AppConfigManagerService {
	/**
	 * Makes the Utility library to re-load all the properties reference.
	 * 
	 * @throws AppConfigManagerException
	 *             Any error evaluating the ClassLoader or the resource names.
	 */
	public void reloadProperties() throws AppConfigManagerException;

	/**
	 * This method gets an InputStream Reference to the resource specified on
	 * <code>resourceName</code> parameter on the config folder of the current
	 * application.
	 * 
	 * @param resourceName
	 *            The name of the resource.
	 * @return The InputStream located on the current configuration folder.
	 * @throws AppConfigManagerException
	 *             Any error evaluating the ClassLoader or the resource names.
	 */
	public InputStream getResourceFromAppFolder(String resourceName)
			throws AppConfigManagerException;
}
