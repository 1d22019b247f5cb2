/*
 * Local EJB contract for reloading the logging configuration and changing one logger's level at
 * runtime.
 */
package com.cyviria.arq.commons.logger;

import javax.ejb.Local;

import org.slf4j.Logger;

@Local
public interface LoggerUtilService {
    public void reinitLoggerConfiguration() throws LoggerUtilException;
    public String changeLogLevel(Logger logger, String levelName) throws LoggerUtilException;
}
