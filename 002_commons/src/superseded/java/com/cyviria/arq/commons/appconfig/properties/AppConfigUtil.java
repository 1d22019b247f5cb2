package com.cyviria.arq.commons.appconfig.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * LATAM Configuration Utilities.
 * 
 * <p>
 * This class is used to obtain Properties Reference for a determined file
 * name.<br>
 * Each Singleton instance is bound to a determined file name. And all the
 * properties for the current application should be on the same folder. There
 * should be a folder named as the application, with the default application
 * properties file named as the application plus .properties extension.
 * </p>
 * 
 * <p>
 * This library will work only inside JavaEE Application Servers. It will
 * not work as a executable Jar file main class.
 * </p>
 * 
 * <p>
 * This class requires a specific structure on the WEB-INF/classes folder of the
 * application. You have to provide a folder named as the application itself.
 * On that folder you have to put all the properties files used by the
 * application. By default one folder always requires a property file name the
 * same as the application name and plus the ".properties" suffix. From there
 * you can get at any time a reference to any resource (using the restrictions
 * exposed for the application) using <code>AppConfigUtil.getResourceFromAppFolder(<em>resourcename</em>)</code>
 * or you can read any other properties files using
 * <code>AppConfigUtil.getInstance(<em>propertiesfilename</em>).getProperties()</code>
 * </p>
 * 
 * <p>
 * The <code>Initializer</code> class defined in this library performs the
 * necessary tasks to the library to automatically allow reference to the local
 * properties from inside the application that uses this library. There is also
 * present on this library the implementation of a Injection for default
 * configuration files. To use this feature you have to use the
 * <code>AppConfig</code> annotation. This injection will be performed only for
 * JNDI and CDI resources defined on the current application.
 * </p>
 * 
 * <p>
 * The <code>Initializer</code> class establishes the default configuration
 * file. Which is acquired using <code>AppConfigUtil.getInstance()</code> and
 * can also be acquired using <code>@AppConfig</code> annotation for EJB and CDI
 * injection without specifying any value for <code>propertyFile</code>
 * parameter.
 * </p>
 * 
 * @see AppConfig
 * @see AppConfigUtil
 * @see Initializer
 */
public final class AppConfigUtil {

    /**
     * Static reference.
     */
    private static final HashMap<String, AppConfigUtil> instances = new HashMap<String, AppConfigUtil>();

    /**
     * Internal Logger.
     */
    private static final Logger logger = Logger.getLogger(AppConfigUtil.class);

    /**
     * ClassLoader reference.
     */
    private static ClassLoader classLoader = null;

    /**
     * The application folder name.
     */
    private static String appName = null;

    /**
     * The default properties file.
     */
    private static String defaultConfigFile = null;

    /**
     * Configuration file name.
     */
    private String configFile;

    /**
     * Properties reference.
     */
    private Properties properties;

    /**
     * Gets the singleton reference for the default properties file.
     * 
     * @return The singleton reference for the default properties file.
     * @throws AppConfigException
     *             Any error evaluating the ClassLoader or the resource names.
     */
    public static synchronized AppConfigUtil getInstance()
            throws AppConfigException {
        // A null name falls through to the default file.
        return getInstance(null);
    }

    /**
     * Gets the singleton reference for the requested configuration file.
     * 
     * @param configFilename
     *            Name of the file to read properties from.
     * @return The singleton reference for the described file.
     * @throws AppConfigException
     *             Any error evaluating the ClassLoader or the resource names.
     */
    public static synchronized AppConfigUtil getInstance(String configFilename)
            throws AppConfigException {

        // A null or empty name maps to the default file. The default is still null until
        // setDefaultConfigFile has run.
        if ((configFilename == null) || (configFilename.equals(""))) {
            configFilename = defaultConfigFile;
        }
        // The cache key is the raw name, so "a.properties" and "/a.properties" become separate
        // instances.
        AppConfigUtil instance = instances.get(configFilename);
        if (instance == null) {
            // If loading throws, nothing is put into the map, so the next call tries the load
            // again.
            instance = new AppConfigUtil(configFilename);
            instances.put(configFilename, instance);
        }
        return instance;
    }

    /**
     * Force reading of all currently loaded configuration files.
     * 
     * @throws AppConfigException
     *             If a read fails.
     */
    static synchronized void reloadProperties() throws AppConfigException {
        for (AppConfigUtil instance : instances.values()) {
            // Loads into the existing Properties without clearing it. Keys removed from the file
            // stay until restart. A reader running during the reload can see some keys updated and
            // others not.
            instance.loadProperties();
        }
    }

    /**
     * This class is only to be instantiated internally.
     * 
     * @param configFile
     *            The configuration file filename.
     * @throws AppConfigException
     *             In case of any error loading the properties.
     */
    private AppConfigUtil(String configFile) throws AppConfigException {
        logger.info("AppConfig created for file: " + configFile);
        this.configFile = configFile;
        // This object is created once per instance and never replaced, so references handed out
        // stay valid across reloads.
        this.properties = new Properties();
        loadProperties();
    }

    /**
     * @return - A reference to the application folder name inside the
     *         WEB-INF/classes folder.
     */
    public static String getAppName() {
        return appName;
    }

    /**
     * Gets the properties reference.
     * 
     * @return The properties used by this instance.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * This initializes the objects and loads the properties from the classpath.
     * 
     * @throws AppConfigException
     *             Any error evaluating the ClassLoader or the resource names.
     */
    private void loadProperties() throws AppConfigException {
        // The path is "<appName>/<configFile>" on the application class loader. For example,
        // "shop" and "db.properties" give "shop/db.properties".
        try (InputStream is = classLoader.getResourceAsStream(appName + "/"
                + configFile)) {
            // getResourceAsStream reports a missing resource as null, not as an exception.
            if (is == null) {
                throw new AppConfigException(
                        "Can't find the application properties file.(" + appName
                                + "/" + configFile);
            }
            // Properties.load with a stream reads ISO-8859-1. Other characters must be written as
            // unicode escapes.
            properties.load(is);
            logger.info("Successfully Loaded properties from " + configFile);
        } catch (IOException e) {
            throw new AppConfigException(
                    "An exception occurred while trying to read content of file "
                            + configFile, e);
        }
    }

    /**
     * This methods sets the name for the default file name used by the
     * configuration manager. This method is defined to be used only by the
     * {@link Initializer} and should not be called from the application code.
     * 
     * @param classLoader
     *            The application class loader.
     * @param appName
     *            The directory name inside the classes folder.
     * @param defaultConfigFile
     *            The default configuration file.
     * @throws AppConfigException
     */
    public static void setDefaultConfigFile(ClassLoader classLoader,
            String appName, String defaultConfigFile)
            throws AppConfigException {
        logger.info("Setting default app-config folder to " + appName);
        logger.info("Setting default config file to " + defaultConfigFile);
        // These static fields are shared by every caller of this class, and a later call replaces
        // them. They must be set before getInstance so the constructor can resolve the path.
        // Instances cached earlier are kept.
        AppConfigUtil.classLoader = classLoader;
        AppConfigUtil.appName = appName;
        AppConfigUtil.defaultConfigFile = defaultConfigFile;
        // Loads and caches the default file eagerly, so a missing file surfaces during
        // Initializer.preStart and not on first use.
        AppConfigUtil.getInstance(defaultConfigFile);
    }

    /**
     * This is used by the Initializer utility for configuration bootstrapping
     * of the base utility library and will not work if you call it using the
     * application code.
     * 
     * @param appFolder
     *            The application name which resides at the classpath level also
     *            that will be used to identify the application resources.
     */
    void setAppFolder(String appFolder) {
        // Although this is an instance method, it changes the static folder name and so affects
        // every instance and every later lookup.
        AppConfigUtil.appName = appFolder;
    }

    /**
     * Obtains the application folder name.
     * 
     * @return The application name.
     */
    public String getAppFolder() {
        return appName;
    }

    /**
     * This method gets an InputStream Reference to the resource specified on
     * <code>resourceName</code> parameter on the configuration folder of the
     * current application.
     * 
     * @param resourceName
     *            The name of the resource.
     * @return The InputStream located on the current configuration folder.
     * @throws AppConfigException
     *             Any error evaluating the ClassLoader or the resource names.
     */
    public static InputStream getResourceFromAppFolder(String resourceName)
            throws AppConfigException {
        // Names that are null, empty or only whitespace are rejected before building a path.
        if ((resourceName == null) || (resourceName.trim().length() == 0)) {
            throw new AppConfigException("The resourceName can't be null.");
        }
        // The caller owns the returned stream and must close it.
        InputStream is = classLoader.getResourceAsStream(appName + "/"
                + resourceName);
        if (is == null) {
            throw new AppConfigException("Can't obtain \"" + resourceName
                    + "\" from the \"" + appName
                    + "\" configuration folder.");
        }
        return is;
    }

    /**
     * This method gets a URL Reference to the resource specified on
     * <code>resourceName</code> parameter on the configuration folder of the
     * current application.
     * 
     * @param resourceName
     *            The name of the resource.
     * @return The URL of the resource on the current configuration folder.
     * @throws AppConfigException
     *             Any error evaluating the ClassLoader or the resource names.
     */
    public static URL getURLFromAppFolder(String resourceName)
            throws AppConfigException {
        if ((resourceName == null) || (resourceName.trim().length() == 0)) {
            throw new AppConfigException("The resourceName can't be null.");
        }
        URL url = classLoader.getResource(appName + "/" + resourceName);
        if (url == null) {
            throw new AppConfigException("Can't obtain \"" + resourceName
                    + "\" from the \"" + appName
                    + "\" configuration folder.");
        }
        return url;
    }

    /**
     * This method gets a reference to the name of the File referenced by
     * fileName on the application folder.
     * 
     * <p>
     * The fileName can be something like sample.properties or it can be
     * something like some/sub/folder/filestorage.
     * </p>
     * 
     * @param fileName
     *            The file name.
     * @return The file reference.
     * @throws AppConfigException
     *             If the file name is empty or the file can't be found on the
     *             application folder.
     */
    public static File getFileFromAppFolder(String fileName)
            throws AppConfigException {
        if ((fileName == null) || (fileName.trim().length() == 0)) {
            throw new AppConfigException("The fileName can't be null.");
        }
        // Ensures exactly one separator after the folder. For example, "sample.properties" becomes
        // "/sample.properties", and the full name becomes "shop/sample.properties".
        if (!(fileName.startsWith("/"))) {
            fileName = "/" + fileName;
        }
        logger.info("Reading " + fileName + " from " + appName + " folder.");
        String fullFileName = appName + fileName;
        URL url = classLoader.getResource(fullFileName);
        if (url == null) {
            throw new AppConfigException("Can't obtain \"" + fileName
                    + "\" from the \"" + appName
                    + "\" configuration folder.");
        }
        // This only yields an existing file when the resource lies unpacked on disk; a file: URL is
        // decoded first (e.g. "%20" back to a space). A resource inside a jar gives a path that
        // names no file, so the call ends in the exception below.
        File file = "file".equals(url.getProtocol()) ? new File(URI.create(url.toString())) : new File(url.getFile());
        if (!file.exists()) {
            throw new AppConfigException("Can't obtain a file reference to \""
                    + fileName + "\" on the \"" + appName
                    + "\" configuration folder.");
        }
        return file;
    }
}
