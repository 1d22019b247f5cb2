package com.cyviria.arq.commons.events.beans;

import com.cyviria.arq.commons.events.listeners.IBusinessEventListener;
import com.cyviria.arq.commons.events.listeners.LoggerBusinessEventListener;
import com.cyviria.arq.commons.events.mappers.IBusinessEventMapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>EventManager</code> funciona como un manager (singleton) para los eventos. 
 * Es la encargada de manejar los listeners (que se registran) asi como tambien de realizar el procesamiento de los eventos.
 * 
 */
public class EventManager {


    static private final Logger logger = LoggerFactory.getLogger(EventManager.class);
    static public final String ALL_EVENTS = "All";

    private HashMap<String, ArrayList<IBusinessEventListener>> listeners = new HashMap<String, ArrayList<IBusinessEventListener>>();

    private static EventManager instance;

    /**
     * Lazy singleton; synchronizing the whole method keeps two threads from creating separate
     * managers.
     */
    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }


    /**
     * El constructor setea el LoggerBusinessEventListener para que registre todos los eventos.
     */
    private EventManager() {
        // Registers under ALL_EVENTS, so the "All" list always exists and process() can read it
        // without a null check.
        register(new LoggerBusinessEventListener());
    }


    /**
     * Creates and stores an empty list for an unknown name, so even a lookup adds a map entry.
     */
    private synchronized ArrayList<IBusinessEventListener> getListeners(String eventName) {
        ArrayList<IBusinessEventListener> out = this.listeners.get(eventName);
        if (out == null) {
            out = new ArrayList<IBusinessEventListener>();
            this.listeners.put(eventName, out);
        }
        return out;
    }

    /**
     * Delegates to register(ALL_EVENTS, listener), so the listener receives every event.
     */
    public synchronized void register(IBusinessEventListener listener) {
        register(ALL_EVENTS, listener);
    }


    /**
     * Registra un listener para poder escuchar los eventos, a travez de
     * IBusinessEventListener.process(...), ya sea para todos los eventos o un
     * evento especifico. Si el listener ya estaba registrado, entonces
     * simplemente se ignora la solicitud de registro.
     * 
     * @param eventName
     *            Nombre del evento para el cual se desea registrar el listener
     *            o ALL_EVENTS para todos los eventos.
     * @param listener
     *            La instancia del listener que sera registrado.
     */
    public synchronized void register(String eventName, IBusinessEventListener listener) {

        ArrayList<IBusinessEventListener> eventListeners = getListeners(eventName);

        for (IBusinessEventListener bel : eventListeners) {
            // Duplicates are found by class, not instance: a second object of the same class is
            // ignored for this name. The check is per name, so one class registered under both
            // "All" and a specific name is called twice for that event.
            if (bel.getClass() == listener.getClass()) {
                logger.warn(new StringBuilder().append("The ").append(listener.getClass().getName())
                        .append(" listener class is already register.").toString());
                return;
            }
        }

        eventListeners.add(listener);
        logger.info(new StringBuilder().append("Successfully register ").append(listener.getClass().getName())
                .append(" to listen ").append(eventName).append(" event(s).").toString());
    }

    /**
     * Procesa el evento recibido, invocando los listeners registrados.
     * 
     * @param be
     *            Evento recibido que se desea procesar.
     * @param mapper
     *            Mapper asociado al evento.
     */
    public synchronized void process(BusinessEvent be, IBusinessEventMapper mapper) {

        // Never null, because the constructor registers the logger listener under ALL_EVENTS.
        ArrayList<IBusinessEventListener> all = this.listeners.get(ALL_EVENTS);
        // "All" listeners always run before event-specific ones. The whole method holds the
        // manager lock, so listeners run one at a time, and an exception from one listener skips
        // the rest and reaches the caller.
        for (IBusinessEventListener bel : all) {
            bel.process(be, mapper);
        }

        // A name that no listener registered for yields null here, since this lookup does not
        // create a list.
        ArrayList<IBusinessEventListener> eventListeners = this.listeners.get(be.getEventName());
        if (eventListeners != null) {
            for (IBusinessEventListener bel : eventListeners) {
                bel.process(be, mapper);
            }
        } 
    }

}
