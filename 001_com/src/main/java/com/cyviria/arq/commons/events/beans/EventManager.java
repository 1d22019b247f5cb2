package com.cyviria.arq.commons.events.beans;

import com.cyviria.arq.commons.events.listeners.IBusinessEventListener;
import com.cyviria.arq.commons.events.listeners.LoggerBusinessEventListener;
import com.cyviria.arq.commons.events.mappers.IBusinessEventMapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the business events listener and provides the de-attached
 * process for each BusinessEvent message the business applications send.
 */
public class EventManager {

    /**
     * Guards creation of the singleton. It is separate from the per-instance lock below.
     */
    private static final Object LOCK = new Object[0];

    /**
     * Guards the listener map and lists. Java monitors are reentrant, so register and getListeners
     * can call each other while holding it.
     */
    private final Object lock = new Object[0];

    private final static Logger logger = LoggerFactory.getLogger(EventManager.class);

    @Deprecated
    public static final String ALL_EVENTS = "All";

    private HashMap<String, ArrayList<IBusinessEventListener>> listeners = new HashMap<String, ArrayList<IBusinessEventListener>>();

    private static EventManager instance;

    public static EventManager getInstance() {
        synchronized (EventManager.LOCK) {
            if (instance == null) {
                instance = new EventManager();
            }

            return instance;
        }
    }

    private EventManager() {
        super();
        // Registering here under ALL_EVENTS guarantees that list exists, so process can read it
        // without a null check.
        this.register(new LoggerBusinessEventListener());
    }

    /**
     * Stores an empty list on first lookup, so every name passed here gains a map entry.
     */
    private ArrayList<IBusinessEventListener> getListeners(String eventName) {
        synchronized (this.lock) {
            ArrayList<IBusinessEventListener> out = this.listeners.get(eventName);
            if (out == null) {
                out = new ArrayList<IBusinessEventListener>();
                this.listeners.put(eventName, out);
            }

            return out;
        }
    }

    /**
     * Registers a listener for all events.
     * @param listener is the object listener for the given event name.
     */
    public void register(IBusinessEventListener listener) {
        synchronized (this.lock) {
            this.register(ALL_EVENTS, listener);
        }
    }

    /**
     * Register an object listener for a given event name.
     * @param eventName is the logical name for the event.
     * @param listener is the object listener for the given event name.
     */
    public void register(String eventName, IBusinessEventListener listener) {
        synchronized (this.lock) {
            ArrayList<IBusinessEventListener> eventListeners = this.getListeners(eventName);
            for (IBusinessEventListener bel : eventListeners) {
                // Duplicates are judged by exact runtime class per event name. A second instance
                // of the same class is dropped, while a subclass is added.
                if (bel.getClass() == listener.getClass()) {
                    logger.warn(new StringBuilder("The ").append(listener.getClass().getName()).append(
                                    " listener class is already register.").toString());
                    return;
                }
            }
            eventListeners.add(listener);
            logger.info(new StringBuilder("Successfully register ").append(listener.getClass().getName()).append(
                            " to listen ").append(eventName).append(" event(s).").toString());
        }
    }

    /**
     * Processes business events and de-attaches it to all listeners.
     * @param be the business event to process.
     * @param mapper the mapper passed to each listener.
     */
    public void process(BusinessEvent be, IBusinessEventMapper mapper) {
        // Listeners run while the lock is held, so a slow listener blocks registration and
        // processing on other threads. Catch-all listeners run first, then those for the event
        // name.
        synchronized (this.lock) {
            ArrayList<IBusinessEventListener> all = this.listeners.get(ALL_EVENTS);
            for (IBusinessEventListener bel : all) {
                bel.process(be, mapper);
            }

            ArrayList<IBusinessEventListener> eventListeners = this.listeners.get(be.getEventName());
            // Names with no registered listener have no entry, and only catch-all listeners see
            // them. An event named as the catch-all key reaches its listeners once.
            if (eventListeners != null && eventListeners != all) {
                for (IBusinessEventListener bel : eventListeners) {
                    bel.process(be, mapper);
                }
            }
        }
    }
}
