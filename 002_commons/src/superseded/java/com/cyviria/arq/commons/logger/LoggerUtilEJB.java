/*
 * Stateless bean that exposes LoggerUtil's static operations through the local LoggerUtilService
 * contract. Reinitialising logs a warning and reloads log4j from whatever resource LoggerUtil was
 * last given. Level changes pass straight through to LoggerUtil.
 */
package com.cyviria.arq.commons.logger;

import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless(name = "LATAM Logger Configuration Manage", mappedName = "ejb/LATAMLoggerUtil", 
                        description = "Logger Util bean for runtime configuration of loggers")
public class LoggerUtilEJB implements LoggerUtilService{

    private static final Logger logger = LoggerFactory.getLogger(LoggerUtilEJB.class);

    @Override
    public void reinitLoggerConfiguration() throws LoggerUtilException{
        logger.warn("Re-initializing Loggers.");
        try {
            LoggerUtil.initLogger();
        } catch (LoggerUtilException ex) {
            // Wraps the failure in a new LoggerUtilException whose cause is the original one.
            throw new LoggerUtilException(ex); 
        }
    }

   @Override
    public String changeLogLevel(Logger logger, String levelName) throws LoggerUtilException{
        return LoggerUtil.changeLoggerLevel(logger, levelName);
    }
}
