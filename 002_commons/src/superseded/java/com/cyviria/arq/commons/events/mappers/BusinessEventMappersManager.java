/*
 * Holds a process-wide table from event name to the mapper that handles it. registerMapper fills
 * the table, and getMapper reads it when an incoming event is dispatched.
 */
package com.cyviria.arq.commons.events.mappers;

import com.cyviria.arq.commons.events.exceptions.MapperNotFoundException;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BusinessEventMappersManager {

	private static final Logger logger = LoggerFactory.getLogger(BusinessEventMappersManager.class);	

	private static final HashMap<String, IBusinessEventMapper> eventMappers = new HashMap<String, IBusinessEventMapper>();

	
	public static void registerMapper(String eventName, IBusinessEventMapper mapper) {
		// The first registration for a name wins: a later mapper for the same name is logged and
		// discarded, not swapped in.
		if (eventMappers.containsKey(eventName)) {
			logger.warn(new StringBuilder("The ")
				.append(eventName)
				.append(" was already mapped to a mapper class. Ignoring ")
				.append(mapper.getClass().getName())
				.append(" mapper.")
				.toString());
			return;
		}
		
		eventMappers.put(eventName, mapper);
		
		logger.info(new StringBuilder("Successfully register ")
			.append(mapper.getClass().getName())
			.append(" mapper for ")
			.append(eventName)
			.append(" event.")
			.toString());

	}
	
	public static IBusinessEventMapper getMapper(String eventName) throws MapperNotFoundException {
		IBusinessEventMapper mapper = eventMappers.get(eventName);

		if (mapper != null) {
			return mapper;
		} else {
			// An unregistered name raises an exception instead of returning null, so callers such
			// as the message listener can treat it as an event this application does not handle.
			throw new MapperNotFoundException(new StringBuilder("Can't find a valid mapper for ")
				.append(eventName)
				.append(" event.")
				.toString());
		}
		
	}
		
	
}
