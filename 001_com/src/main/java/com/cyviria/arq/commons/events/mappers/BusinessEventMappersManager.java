package com.cyviria.arq.commons.events.mappers;

import com.cyviria.arq.commons.events.exceptions.MapperNotFoundException;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages all the business event mappers, one per event name.
 */
public final class BusinessEventMappersManager {

    private static final Logger logger = LoggerFactory.getLogger(BusinessEventMappersManager.class);

    /**
     * One mapper per event name. Both writes and reads lock on FLAG_EVENT_MAPPER.
     */
    private static final HashMap<String, IBusinessEventMapper> EVENT_MAPPERS = new HashMap<String, IBusinessEventMapper>();
    private static final Object FLAG_EVENT_MAPPER = new Object();

    /**
     * Registers a business event mapper for a given event.
     * @param eventName the event name.
     * @param mapper the mapper registered for the event.
     */
    public static void registerMapper(String eventName, IBusinessEventMapper mapper) {
        synchronized (FLAG_EVENT_MAPPER) {
            // The first registration wins. Later mappers for the same name are ignored, not
            // swapped in.
            if (EVENT_MAPPERS.containsKey(eventName)) {
                logger.warn(new StringBuilder("The ").append(eventName)
                            .append(" was already mapped to a mapper class. Ignoring ").append(mapper.getClass().getName())
                            .append(" mapper.").toString());
            } else {
                EVENT_MAPPERS.put(eventName, mapper);
                logger.info(new StringBuilder("Successfully register ").append(mapper.getClass().getName())
                            .append(" mapper for ").append(eventName).append(" event.").toString());
            }
        }
    }

    /**
     * Returns the mapper registered for the given event.
     * @param eventName the business name.
     * @return the mapper registered for the given event.
     * @throws MapperNotFoundException if there is no mapper register for the
     * given event.
     */
    public static IBusinessEventMapper getMapper(String eventName) throws MapperNotFoundException {
        synchronized (FLAG_EVENT_MAPPER) {
            IBusinessEventMapper mapper = EVENT_MAPPERS.get(eventName);
            // Never returns null. An unregistered name raises MapperNotFoundException.
            if (mapper == null) {
                throw new MapperNotFoundException(new StringBuilder("Can't find a valid mapper for ")
                            .append(eventName).append(" event.").toString());
            }

            return mapper;
        }
    }
}
