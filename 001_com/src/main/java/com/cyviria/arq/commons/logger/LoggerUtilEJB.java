/*
 * Singleton EJB that exposes LoggerUtil's reload and level change to callers at runtime,
 * delegating each call to its static methods, so a reload uses the resource name last set on
 * LoggerUtil.
 */
package com.cyviria.arq.commons.logger;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton(name = "LATAM_Logger_Configuration_Manager_wl12", 
        description = "Logger Util bean for runtime configuration of loggers")
public class LoggerUtilEJB implements LoggerUtilService {

    private final static Logger logger = LoggerFactory.getLogger(LoggerUtilEJB.class);

    /**
     * No startup work; this bean loads logging configuration only when reinitLoggerConfiguration
     * is called.
     */
    @PostConstruct
    void init() {
    }

    @Override
    public void reinitLoggerConfiguration() throws LoggerUtilException {

        logger.warn("Re-initializing Loggers.");

        try {
            LoggerUtil.initLogger();
        } catch (LoggerUtilException e) {
            throw new LoggerUtilException(e);
        }
    }

    @Override
    public String changeLogLevel(Logger logger, String levelName) throws LoggerUtilException {
        return LoggerUtil.changeLoggerLevel(logger, levelName);
    }
}
