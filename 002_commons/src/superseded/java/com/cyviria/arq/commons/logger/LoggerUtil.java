/*
 * Static helpers that load log4j settings from a classpath resource and change the level of a
 * single logger held inside an SLF4J wrapper. setResourceName must run before initLogger, because
 * initLogger reads the class loader and resource name from static fields shared by every caller.
 * changeLoggerLevel reaches the underlying log4j logger by reflection, through a field named
 * logger in the wrapper's class.
 */
package com.cyviria.arq.commons.logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerUtil {

    /**
     * Shared by every caller; a later setResourceName call changes what every following initLogger
     * loads.
     */
    private static ClassLoader classLoader = null;
    private static String resourceName = null;

    public static final void setResourceName(ClassLoader classLoader, String resourceName) {
        LoggerUtil.classLoader = classLoader;
        LoggerUtil.resourceName = resourceName;
    }

    public static void initLogger() throws LoggerUtilException {
        Properties log4jProps = new Properties();
        try {
            InputStream is = classLoader.getResourceAsStream(resourceName);
            if (is == null) {
                throw new LoggerUtilException("Can't find log4j properties file.(" + resourceName + ").");
            }
            // The stream is closed even if loading fails; an IOException from load or close is
            // rethrown as LoggerUtilException.
            try {
                log4jProps.load(is);
            } finally {
                is.close();
            }
            
            // Applies the new properties before the success message is logged, so that message
            // goes through the new configuration.
            PropertyConfigurator.configure(log4jProps);
            
            Logger logger = LoggerFactory.getLogger(LoggerUtil.class);
            logger.info("Log4j was succesfull initialized with file \"" + resourceName + "\".");
            
        } catch (IOException ex) {
            throw new LoggerUtilException("Can't initialize log4j from " + resourceName + " file.", ex);
        }
    } 

    public static String changeLoggerLevel(Logger logger, String levelName) throws LoggerUtilException {
        try {
            // Introspeccion para llegar a la referencia del logger en el wrapper que provee SLF4J.
            Class loggerIntrospected = logger.getClass();
            // Only fields declared directly on the wrapper's class are scanned, not inherited
            // ones.
            Field fields[] = loggerIntrospected.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                String fieldName = fields[i].getName();
                if (fieldName.equals("logger")) {
                    fields[i].setAccessible(true);
                    org.apache.log4j.Logger loggerImpl = (org.apache.log4j.Logger) fields[i].get(logger);

                    // Level.toLevel ignores case and yields DEBUG for an unknown name, so the
                    // returned text shows the level actually set, e.g. "WARN" for "warn" and
                    // "DEBUG" for "loud".
                    Level level = Level.toLevel(levelName);
                    loggerImpl.setLevel(level);
                    return level.toString();
                }
            }
        } catch (IllegalAccessException ex) {
            throw new LoggerUtilException("Can't set logger level to \"" + logger.getName() + "\".", ex);
        }
        // Reached when the wrapper's class declares no field named logger.
        throw new LoggerUtilException("Can't set logger level to \"" + logger.getName() + "\".");
    }
}
