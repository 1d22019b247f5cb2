/*
 * Configures log4j from a properties resource and changes the level of single loggers at runtime.
 * The resource name is static state that setResourceName fills and initLogger reads, so it must be
 * set first. changeLoggerLevel reaches the log4j logger behind an SLF4J logger by reflection.
 */
package com.cyviria.arq.commons.logger;

import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging utilities
 */
public class LoggerUtil {

    /**
     * A later call to setResourceName replaces the name for every subsequent initLogger.
     */
    private static String resourceName = null;

    public final static void setResourceName(String resourceName) {
        LoggerUtil.resourceName = resourceName;
    }

    /**
     * @deprecated Use {@link #setResourceName(java.lang.String) }
     */
    @Deprecated
    public final static void setResourceName(ClassLoader classLoader, String resourceName) {
        // The class loader argument is ignored; only the name is stored.
        setResourceName(resourceName);
    }

    /**
     * Loads the log4j properties file located in the classpath, or else in the AppConfig path
     *
     */
    public static void initLogger() throws LoggerUtilException {
        Properties log4jProps = new Properties();

        try {
            //Load from classpath
            InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);

            // A null stream means the classpath lookup found nothing, so the AppConfig location is
            // tried; if that also fails, the AppConfigException becomes a LoggerUtilException
            // naming the resource.
            if (is == null) {
                try {
                    //Load from AppConfig fixed path
                    File resourceFile = AppConfigUtil.getResourceFromAppConfig(resourceName);
                    is = new FileInputStream(resourceFile);
                } catch (AppConfigException e) {
                    throw new LoggerUtilException("Can't find log4j properties file.(" + resourceName + ").");
                }
            }

            try {
                log4jProps.load(is);
            } finally {
                is.close();
            }

            PropertyConfigurator.configure(log4jProps);

            // The logger is fetched after configure, so these banner lines already go through the
            // newly loaded settings.
            Logger logger = LoggerFactory.getLogger(LoggerUtil.class);

            logger.info("*************************************************************************");
            logger.info("*************************************************************************");
            logger.info("Log4j was succesfully initialized using the file \"" + resourceName + "\".");
        } catch (IOException e) {
            throw new LoggerUtilException("Can't initialize log4j from " + resourceName + " file.", e);
        }
    }

    /**
     * Changes the loggin level of {@code logger} to {@code levelName}
     *
     * @param logger
     * @param levelName
     * @return the level that was set
     * @throws LoggerUtilException
     */
    public static String changeLoggerLevel(Logger logger, String levelName) throws LoggerUtilException {

        try {
            Class loggerIntrospected = logger.getClass();
            // getDeclaredFields sees only fields declared on the logger's own class, not inherited
            // ones; the code depends on that class holding the log4j logger in a field named
            // logger.
            Field[] fields = loggerIntrospected.getDeclaredFields();

            for (int i = 0; i < fields.length; i++) {
                String fieldName = fields[i].getName();
                if (fieldName.equals("logger")) {
                    fields[i].setAccessible(true);

                    org.apache.log4j.Logger loggerImpl = (org.apache.log4j.Logger) fields[i].get(logger);

                    // The returned level.toString() names the level log4j actually applied, which
                    // can differ from levelName because Level.toLevel maps an unrecognized name to
                    // a default level.
                    Level level = Level.toLevel(levelName);

                    loggerImpl.setLevel(level);

                    return level.toString();
                }
            }
        } catch (IllegalAccessException e) {
            throw new LoggerUtilException("Can't set logger level to \"" + logger.getName() + "\".", e);
        }

        // Reached when the logger's class declares no field named logger.
        throw new LoggerUtilException("Can't set logger level to \"" + logger.getName() + "\".");
    }
}
