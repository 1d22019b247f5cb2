/*
 * Writes each business event it receives to the debug log between begin and end markers, and
 * leaves the mapper unused.
 */
package com.cyviria.arq.commons.events.listeners;

import com.cyviria.arq.commons.events.beans.BusinessEvent;
import com.cyviria.arq.commons.events.mappers.IBusinessEventMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This listener process the business event only write it to the log file.
 */
public class LoggerBusinessEventListener implements IBusinessEventListener {

    private static final Logger logger = LoggerFactory.getLogger(LoggerBusinessEventListener.class);

    @Override
    public void process(BusinessEvent be, IBusinessEventMapper mapper) {
        // The check skips building the event text, with its property and body dump, when debug
        // logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("\n--- Begin Event ---\n")
                                    .append(be.toString())
                                    .append("\n--- End Event ---").toString());
        }
    }
}
