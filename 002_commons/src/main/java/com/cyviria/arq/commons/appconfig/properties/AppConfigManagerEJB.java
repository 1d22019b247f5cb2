package com.cyviria.arq.commons.appconfig.properties;

import java.io.InputStream;
import java.util.Properties;

import javax.ejb.Stateless;

import org.apache.log4j.Logger;

/**
 * The implementation of AppConfigManagerService as Stateless Session Bean.
 * 
 */
@Stateless(name = "LATAM Configuration Manager", mappedName = "ejb/LATAMAppConfigManager", description = "EJB Manager for configuration files")
public class AppConfigManagerEJB implements AppConfigManagerService {

    /** Log4j reference for this class. */
    private static final Logger logger = Logger
            .getLogger(AppConfigManagerEJB.class);

    /**
     * Empty constructor.
     */
    public AppConfigManagerEJB() {
    }

    /**
     * Makes the Utility library to re-load all the properties reference.
     */
    public void reloadProperties() throws AppConfigManagerException {
        logger.warn("Re-loading configuration properties.");
        try {
            // Reloads every cached file into its existing Properties object, so injected fields
            // see the new values. The first failing file ends the reload, and the files after it
            // keep their old values.
            AppConfigUtil.reloadProperties();
        } catch (AppConfigException e) {
            throw new AppConfigManagerException(e);
        }
    }

    /**
     * This method gets an InputStream Reference to the resource specified on
     * <code>resourceName</code> parameter on the config folder of the current
     * application.
     */
    public InputStream getResourceFromAppFolder(String resourceName)
            throws AppConfigManagerException {
        try {
            // The caller owns the returned stream and must close it.
            return AppConfigUtil.getResourceFromAppFolder(resourceName);
        } catch (AppConfigException e) {
            throw new AppConfigManagerException(e);
        }
    }

    /**
     * Returns the default properties file of the current application.
     */
    public Properties getApplicationPropertiesFile() {
        return AppConfigUtil.getApplicationPropertiesFile();
    }
}
