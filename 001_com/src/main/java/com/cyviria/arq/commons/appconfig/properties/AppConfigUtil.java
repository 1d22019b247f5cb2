package com.cyviria.arq.commons.appconfig.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the loading of properties files from the application
 * classloader or from the directories on the class path.
 * 
 * @see #getProperties()
 * 
 */
public final class AppConfigUtil {

	private static final Logger logger = LoggerFactory
			.getLogger(AppConfigUtil.class);

	/**
	 * A single instance of {@link AppConfig} is <b>not</b> enough to handle
	 * properties originated from multiple files. Every given file can have an
	 * independent {@link AppConfigUtil} instance <em>to manage its own set of
	 * properties</em>
	 */
	private static final HashMap<String, AppConfigUtil> instances = new HashMap<String, AppConfigUtil>();

	/** Instance flag mutex */
	private static final Object APP_CONFIG_FLAG = new Object();
	
	/** Flag to set thread-safety when getting resources from the APP-CONFIG folder */
	private static final Object APP_CONFIG_FOLDER_FLAG = new Object();
	
	/** A reference to a File pointing to the APP-CONFIG folder if it exists. */
	private static File appConfigFolder = null;

	/** Application Name */
	private static String applicationName = null;

	/** Default config file */
	private static String defaultConfigFile = null;

	/** The name of the config file being managed by this instance */
	private String configFile;

	/** The properties being managed by this instance */
	private Properties properties;

	/**
	 * Gets the default {@link AppConfigUtil}, associated with the default
	 * config file.
	 * 
	 * @return An instance of {@link AppConfigUtil} managing an instance of
	 *         {@link Properties}.
	 * @throws AppConfigException
	 *             If any of the properties files fail to load/parse
	 */
	public synchronized static AppConfigUtil getInstance()
			throws AppConfigException {
		// A null name selects the default config file set by setDefaultConfigFile.
		return getInstance(null);
	}

	/**
	 * Gets a config property instance assigned to a config file.
	 * 
	 * @param configFilename
	 *            The name of an config file associated with the requested
	 *            instance.
	 * @return An instance of {@link AppConfigUtil} managing the file received
	 *         as parameter.
	 * @throws AppConfigException
	 *             If any of the properties files fail to load/parse.
	 */
	public static AppConfigUtil getInstance(String configFilename)
			throws AppConfigException {
		
		// 1- Synchronized block.
		
		synchronized (APP_CONFIG_FLAG) {
			
			// 2- Determine if a parameter value was provided.
			
			if (configFilename == null || configFilename.equals("")) {
				// Until setDefaultConfigFile runs this is null, and building an instance for it
				// fails in getResourceFullPath with AppConfigException.
				configFilename = defaultConfigFile;
			}
			
			// 3- Get the instance.
			
			AppConfigUtil instance = instances.get(configFilename);
			
			// The check and the put run under one lock, so each file name gets at most one
			// instance. If loading throws, nothing is cached and the next call tries again.
			if (instance == null) {
				instance = new AppConfigUtil(configFilename);
				instances.put(configFilename, instance);
			}
			
			return instance;
			
		}
		
	}

	/**
	 * Cause the instances of {@link AppConfigUtil} currently handling a
	 * {@link Properties} instance reload the contents of the config files being
	 * managed.
	 * 
	 * @throws AppConfigException
	 *             In case there is a problem reloading the properties during
	 *             the operation.
	 */
	static synchronized void reloadProperties() throws AppConfigException {
		// Holding the same lock keeps getInstance from adding or returning instances mid-reload.
		// The first failure stops the loop, and instances already reloaded keep their new
		// contents.
		synchronized (APP_CONFIG_FLAG) {
			for (AppConfigUtil instance : instances.values()) {
				instance.loadProperties();
			}
		}
	}

	/**
	 * Builds an AppConfigUtil instance, loading the properties from the file
	 * received as parameter. It has private access, meaning an instance of this
	 * class can't be created directly.
	 * 
	 * @param configFile
	 *            The name of a config file associated with the instance of
	 *            {@link AppConfigUtil}.
	 * @throws AppConfigException
	 *             If properties cannot be read/parsed
	 */
	private AppConfigUtil(String configFile) throws AppConfigException {
		if (logger.isDebugEnabled()) {
			logger.debug("AppConfig instance assigned to the file \""
					+ configFile + "\".");
		}
		this.configFile = configFile;
		this.properties = new Properties();
		this.loadProperties();
	}

	public static String getAppName() {

		// The name is cached only once read. If application.properties is missing or lacks the
		// key, null is returned and the file is read again on the next call.
		if (applicationName == null) {

			InputStream is = Thread.currentThread()
					.getContextClassLoader()
					.getResourceAsStream("application.properties");

			if (is != null) {
				Properties p = new Properties();
				try {
					try {
						p.load(is);
					} finally {
						is.close();
					}
					applicationName = p.getProperty("applicationName");
				} catch (IOException e) {
					logger.error(
							"Can't read the application properties file to describe the application.",
							e);
				}
			}

		}

		return applicationName;
	}

	/**
	 * Returns the properties being managed by this instance.
	 * 
	 * @return the managed properties.
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * Load the properties associated with the {@link AppConfigUtil} instance.
	 * 
	 * @throws AppConfigException
	 *             in case the loading fails.
	 */
	private void loadProperties() throws AppConfigException {
		
		try {
			
			// 1- Obtain the configuration file from application classloader.
			
			String resourceFullPath = getResourceFullPath(configFile);
			// The context class loader is tried first; the file-system search runs only when that
			// finds nothing.
			InputStream is = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(resourceFullPath);
			
			// 2- If the resource could not be found within the .ear, get it from the
			// APP-CONFIG folder.
			
			if (is == null) {
				try {
					File resourceFile = this.getResourceFromAppConfig(resourceFullPath);
					is = new FileInputStream(resourceFile);
				} catch (AppConfigException e) {
					throw new AppConfigException(
							"Can't find the application properties file.(/"
									+ this.getAppName() + "/" + this.configFile,
							e);
				}
			}
			
			// 3- Load the contents of the file.
			
			try {
				// load adds or replaces keys in the same Properties object, so anyone holding it
				// sees the reloaded values. Keys absent from the file are not removed here.
				this.properties.load(is);
			} finally {
				is.close();
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Successfully Loaded properties from "
						+ this.configFile);
			}
			
		} catch (IOException e) {
			throw new AppConfigException(
					"An exception occurred while trying to read content of file "
							+ this.configFile, e);
		}
	}

	public static void setDefaultConfigFile(String appName,
			String defaultConfigFile) throws AppConfigException {
		logger.info("Setting default app-config folder to \"/" + appName + "\"");
		logger.info("Setting default config file to \"" + defaultConfigFile
				+ "\"");
		// Stored before the load, so getInstance(null) resolves to this file from now on. The
		// appName argument is only logged.
		AppConfigUtil.defaultConfigFile = defaultConfigFile;
		getInstance(defaultConfigFile); // load the default AppConfig.
	}

	public String getAppFolder() {
		return getAppName();
	}

	/**
	 * Retrieves an InputStream from the app-config folder of this application.
	 * 
	 * @param resourceName
	 *            The name of the resource on the classpath of the
	 *            AppConfig-folder of this application.
	 */
	public static InputStream getResourceFromAppFolder(String resourceName)
			throws AppConfigException {
		
		// 1 - Obtain the resource from application classloader
		
		String resourceFullPath = getResourceFullPath(resourceName);
		// Same lookup order as loadProperties. The caller must close the returned stream.
		InputStream is = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(resourceFullPath);
		
		// 2 - If the resource could not be found within the .ear, get it from the
		// APP-CONFIG folder.
		
		if (is == null) {
			try {
				File resourceFile = getResourceFromAppConfig(resourceFullPath);
				is = new FileInputStream(resourceFile);
			} catch (AppConfigException | FileNotFoundException e) {
				throw new AppConfigException(
						"Can't find the application properties file ("
								+ resourceFullPath + ").", e);
			}
		}
		
		return is;
		
	}

	/**
	 * Returns a URL for a resource under the application's configuration
	 * folder on the class path.
	 * 
	 * @param resourceName
	 *            The name of the resource within the configuration folder.
	 * @return the URL of the resource.
	 * @throws AppConfigException
	 *             if the resource can't be found.
	 */
	public static URL getURLFromAppFolder(String resourceName)
			throws AppConfigException {
		// Resolved through this class's own loader rather than the thread context class loader,
		// and without the file-system fallback.
		URL url = AppConfigUtil.class.getResource(getResourceFullPath(resourceName));
		if (url == null) {
			throw new AppConfigException("Can't obtain \"" + resourceName
					+ "\" from the \"" + getAppName()
					+ "\" configuration folder.");
		}
		return url;
	}

	/**
	 * Returns a file under the application's configuration folder, looked up
	 * as a class resource first and then in the directories of the class path.
	 * 
	 * @param fileName
	 *            The name of the file within the configuration folder.
	 * @return the file.
	 * @throws AppConfigException
	 *             if the file can't be found.
	 */
	public static File getFileFromAppFolder(String fileName)
			throws AppConfigException {
		
		String fullFileName = getResourceFullPath(fileName);

		if (logger.isDebugEnabled()) {
			logger.debug("Reading " + fullFileName + ".");
		}

		URL url = AppConfigUtil.class.getResource(fullFileName);
		
		if (url == null) {
			return getResourceFromAppConfig(fullFileName);
		}

		// A file: URL names a real file once decoded (e.g. "%20" back to a space). For a resource
		// inside an archive, url.getFile() names no existing file and the exception below follows.
		File file = "file".equals(url.getProtocol()) ? new File(URI.create(url.toString())) : new File(url.getFile());
		if (file.exists() == false) {
			throw new AppConfigException(
					"Can't obtain a file reference to \""
							+ fileName
							+ "\" on the configuration folder.");
		}
		return file;
	}

	/**
	 * Retrieve an instance with the main application properties.
	 * 
	 * @return instance with the main application properties.
	 */
	public static final Properties getApplicationPropertiesFile() {
		// Never throws. On failure the error is logged and a new empty Properties is returned each
		// call, never cached.
		try {
			return getInstance().getProperties();
		} catch (AppConfigException e) {
			logger.error("Can't obtain the default application properties.", e);
			return new Properties();
		}
	}

	/**
	 * Retrieve an instance with the main application properties.
	 * 
	 * @return instance with the main application properties.
	 */
	public static final Properties getApplicationProperties() {
		// Same behavior as getApplicationPropertiesFile.
		try {
			return getInstance().getProperties();
		} catch (AppConfigException e) {
			logger.error("Can't obtain the default application properties.", e);
			return new Properties();
		}
	}

	/**
	 * Retrieves a value from the default application properties file.
	 * 
	 * @param key
	 *            The name of the property.
	 */
	public static final String getApplicationProperty(String key)
			throws AppConfigException {
		// Returns null for a missing key; load failures propagate.
		return getInstance().getProperties().getProperty(key);
	}

	/**
	 * Retrieves a value from the default application properties file. In case
	 * of error or unexistent key AN EXCEPTION WON'T BE THROWN, the provided
	 * default value will be returned.
	 * 
	 * @param key
	 *            The name of the property.
	 * @param defaultValue
	 *            The default value in case of error or unexistent key.
	 */
	public static final String getApplicationProperty(String key,
			String defaultValue) {
		// Only load failures are caught here; a missing key also yields defaultValue through
		// getProperty.
		try {
			return getInstance().getProperties().getProperty(key, defaultValue);
		} catch (AppConfigException e) {
			logger.warn("Can't obtain the \""
					+ key
					+ "\" from the default application properties file. Using "
					+ defaultValue + " as default value.");
			return defaultValue;
		}
	}

	//------------------------------------------------------------------------------------//
	// Private Methods
	//------------------------------------------------------------------------------------//
	
	/**
	 * Returns the full path of a resource located under the app-config folder. The resourceName parameter must be a file located within
	 * the app-config folder (example: properties/process-exit-info-map.properties). 
	 * @param resourceName Name of the resource (a file) under the app-config folder.
	 * @return the full path of the resource. Example: /APP_NAME/properties/process-exit-info-map.properties 
	 * @throws AppConfigException is thrown when the resource name is null or an empty String.
	 */
	private static final String getResourceFullPath(String resourceName) throws AppConfigException{
		
		// 1 - Verify if the parameter is valid.
		
		if (resourceName == null || resourceName.trim().length() == 0)
			throw new AppConfigException("The fileName can't be null.");
		
		// 2 - Properly format resourceName.
		
		if(!resourceName.startsWith("/")){
			// Blank and whitespace-only names were rejected above. With application "billing",
			// "a.properties" and "/a.properties" both give "/billing/a.properties".
			resourceName = "/" + resourceName;
		}
		
		// 3 - Return path + resourceName.
		
		return "/" + getAppName() + resourceName;

	}
	
	/**
	 * Looks up a file in the cached configuration folder or, the first time,
	 * in the directories of the class path, remembering the directory where
	 * it was found.
	 * 
	 * @param resourceFileName
	 *            The path of the file relative to the configuration folder.
	 * @return the existing file.
	 * @throws AppConfigException
	 *             if the file can't be found.
	 */
	public static final File getResourceFromAppConfig(String resourceFileName)
			throws AppConfigException {
		
		// When reached from loadProperties, APP_CONFIG_FLAG is already held and this lock is taken
		// second. Nothing inside this block takes APP_CONFIG_FLAG.
		synchronized (APP_CONFIG_FOLDER_FLAG) {
			
			// Once a class-path directory has produced a file, only that directory is searched. A
			// file present only in another directory is then reported missing.
			if (appConfigFolder != null) {
				// The leading "/" is treated as relative to the folder: "/billing/a.properties" in
				// "/opt/conf" gives "/opt/conf/billing/a.properties".
				File resourceFile = new File(appConfigFolder, resourceFileName);
				if (resourceFile.exists()) {
					return resourceFile;
				} else {
					throw new AppConfigException(
							"Can't obtain the file on \"" + resourceFileName
									+ "\".");
				}
			}
			
			String classPath = System.getProperty("java.class.path");
			
			if (classPath != null) {
				
				// Entries are tried in class-path order. Jar files and missing entries are
				// skipped, and the first directory holding the file wins and is remembered.
				for (String path : classPath.split(File.pathSeparator)) {
					
					File folder = new File(path);
					
					if (folder.exists() && folder.isDirectory()) {

						File resourceFile = new File(folder, resourceFileName);
						if (resourceFile.exists()) {
							appConfigFolder = folder;
							return resourceFile;
						}
						
					}
					
				}
				
			}
			
			throw new AppConfigException("Can't obtain the file on \""
					+ resourceFileName + "\".");
			
		}

	}

}
