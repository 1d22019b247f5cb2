package com.cyviria.arq.commons.events.interceptor;

import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.events.beans.BusinessEvent;
import com.cyviria.arq.commons.events.exceptions.BusinessEventException;
import com.cyviria.arq.commons.events.mappers.IBusinessEventMapper;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.interceptor.InvocationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides some utils for the event interception process.
 */
public final class InterceptorHelper {

    private static final Logger logger = LoggerFactory.getLogger(InterceptorHelper.class);

    private static final Object LOCK = new Object[0];

    /**
     * Caches the resolved name per Method. Entries are never removed.
     */
    private static final HashMap<Method, String> METHOD_EVENT_NAMES = new HashMap<Method, String>();

    /**
     * Stays null until init runs, or if both lookups fail. BusinessEvent then reports the app name
     * as host.
     */
    static String HOST_NAME = null;

    public static void init() {
        try {
            HOST_NAME = InetAddress.getLocalHost().getHostName();
            logger.info(new StringBuilder("The hostname assigned to publish event is: ").append(HOST_NAME).toString());
        } catch (UnknownHostException e) {
            try {
                // Falls back to the local IP address when the host name cannot be resolved.
                HOST_NAME = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e1) {
                // Never should happens.
            }
        }
    }

    /**
     * Adds business properties to the event.
     * @param be the current business event.
     * @param mapper the event mapper.
     * @param result the method result value.
     * @param parameters the method parameters.
     */
    static void addBusinessProperties(BusinessEvent be, IBusinessEventMapper mapper, Object result, Object[] parameters) {
        // Shares LOCK with the name cache, so mapper calls are serialized across all threads. Keys
        // already on the event are overwritten.
        synchronized (LOCK) {
            HashMap<String, Object> businessProperties = mapper.getBusinessHeadersFromMethodExecution(result, parameters);
            for (String key : businessProperties.keySet()) {
                be.addProperty(key, businessProperties.get(key));
            }
        }
    }

    /**
     * Returns the event name for the given method.
     * @param method the intercepted method.
     * @return the event name for the given method.
     */
    static String getEventName(Method method) {
        synchronized (LOCK) {
            String eventName = METHOD_EVENT_NAMES.get(method);
            if (eventName == null) {
                com.cyviria.arq.commons.events.annotations.BusinessEvent beAnnotation = method.getAnnotation(com.cyviria.arq.commons.events.annotations.BusinessEvent.class);
                // An empty annotation name counts as absent and falls through to the Java method
                // name.
                if (beAnnotation != null && beAnnotation.eventName().length() > 0) {
                    eventName = beAnnotation.eventName();
                    METHOD_EVENT_NAMES.put(method, eventName);
                }
            }

            // Unannotated methods are cached under their own name, e.g. method save becomes event
            // "save".
            if (eventName == null) {
                eventName = method.getName();
                METHOD_EVENT_NAMES.put(method, eventName);
            }

            return eventName;
        }
    }

    /**
     * Creates the business event.
     * @param ctx the invocation context.
     * @return the business event.
     * @throws BusinessEventException when some error occurs reading the
     *         configuration property file.
     */
    static BusinessEvent createBusinessEvent(InvocationContext ctx) throws BusinessEventException {
        // raiseTime comes from the field default, so it records the interception time.
        BusinessEvent be = new BusinessEvent();

        String methodName = getCompleteMethodName(ctx.getTarget().getClass(), ctx.getMethod());
        be.setMethodName(methodName);
        be.setEventName(getEventName(ctx.getMethod()));
        be.setHostName(HOST_NAME);

        try {
            // A configuration failure aborts event creation, wrapped with the invoked method name.
            be.setAppName(AppConfigUtil.getInstance().getAppFolder());
        } catch (AppConfigException e) {
            throw new BusinessEventException(new StringBuilder("Can't create the business event for ")
                    .append(ctx.getMethod().getName()).append(" invocation.").toString(), e);
        }

        return be;
    }

    /**
     * Builds the method name prefixed with the simple name of the first
     * interface of the target's superclass, when there is one.
     */
    static final String getCompleteMethodName(Class targetClass, Method method) {
        // Uses the superclass of the target's runtime class, not the class itself, and only the
        // first interface it declares directly.
        Class interfaceClass = targetClass.getSuperclass();

        Class[] interfaces = interfaceClass.getInterfaces();
        String completeMethodName;
        if (interfaces.length > 0) {
            completeMethodName = new StringBuilder(interfaces[0].getSimpleName()).append(".").toString();
        } else {
            completeMethodName = "";
        }

        // Example: a superclass implementing OrderService with method save gives
        // "OrderService.save". With no interface it is just "save".
        return new StringBuilder(completeMethodName).append(method.getName()).toString();
    }
}
