/*
 * Writes the whole event, through its toString, to the shared events logger between begin and end
 * markers. Nothing happens unless debug is enabled, and the mapper is not used.
 */
package com.cyviria.arq.commons.events.listeners;

import com.cyviria.arq.commons.events.beans.BusinessEvent;
import com.cyviria.arq.commons.events.mappers.IBusinessEventMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerBusinessEventListener implements IBusinessEventListener {

	private static final Logger logger = LoggerFactory.getLogger("com.cyviria.arq.commons.events");
	
	@Override
	public void process(BusinessEvent be, IBusinessEventMapper mapper) {
		
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("\n--- Begin Event ---\n")
				.append(be.toString())
				.append("\n--- End Event ---")
				.toString());
		}

	}

}
