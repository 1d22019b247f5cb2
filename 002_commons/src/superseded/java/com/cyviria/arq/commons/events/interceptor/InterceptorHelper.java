/*
 * Builds a business event from an intercepted method call. createBusinessEvent sets the qualified
 * method name, the event name, the host and the application folder, and addBusinessProperties then
 * copies the mapper's headers into the event. The static fields are shared by every call: a
 * per-Method cache of event names and the host name. init should run before events are created;
 * otherwise HOST_NAME stays null and each event reports its application name as host.
 */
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
 * <code>InterceptorHelper</code> agrupa las utilidades usadas por el interceptor
 * para construir un evento de negocio a partir de la invocacion de un metodo:
 * nombre del evento, nombre del metodo, host, aplicacion y propiedades de negocio.
 * 
 */
public final class InterceptorHelper {

    private static final Logger logger = LoggerFactory.getLogger(InterceptorHelper.class);
    final private static HashMap<Method, String> methodEventNames = new HashMap<Method, String>();
    final private static HashMap<Method, String[]> methodsParamNames = new HashMap<Method, String[]>();

    static String HOST_NAME = null;


    /**
     * Tries the host name first and falls back to the IP address. If both lookups fail, HOST_NAME
     * keeps its previous value, which is null unless init already succeeded.
     */
    public static void init() {
        try {
            HOST_NAME = InetAddress.getLocalHost().getHostName();
            logger.info(new StringBuilder("The hostname assigned to publish event is: ").append(HOST_NAME).toString());
        } catch (UnknownHostException e) {
            try {
                HOST_NAME = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e1) {
                // Do nothing...
            }
        }
    }


    /**
     * Copies each header the mapper returns into the event. A key that is already present is
     * overwritten, because addProperty is a HashMap put.
     */
    static synchronized void addBusinessProperties(BusinessEvent be, IBusinessEventMapper mapper, Object result, Object[] parameters) {
        HashMap<String, Object> businessProperties = mapper.getBusinessHeadersFromMethodExecution(result, parameters);
        for (String key : businessProperties.keySet()) {
            be.addProperty(key, businessProperties.get(key));
        }
    }

    static synchronized String[] getParamNames(InvocationContext ctx) {
        return methodsParamNames.get(ctx.getMethod());
    }

    /**
     * Lookup order is the cache, then a non-empty annotation eventName, then the method's simple
     * name. The result is cached in every case. For example, a method save annotated with the
     * default empty eventName resolves to "save". Synchronized because the cache is a plain
     * HashMap shared across calls.
     */
    static synchronized String getEventName(Method method) {
        String eventName = methodEventNames.get(method);

        if (eventName == null) {
            com.cyviria.arq.commons.events.annotations.BusinessEvent beAnnotation = method
                    .getAnnotation(com.cyviria.arq.commons.events.annotations.BusinessEvent.class);
            if (beAnnotation != null && beAnnotation.eventName().length() > 0) {
                eventName = beAnnotation.eventName();
                methodEventNames.put(method, eventName);
            }
        }

        if (eventName == null) {
            eventName = method.getName();
            methodEventNames.put(method, eventName);
        }

        return eventName;
    }

    static BusinessEvent createBusinessEvent(InvocationContext ctx) throws BusinessEventException {

        BusinessEvent be = new BusinessEvent();

        String methodName = getCompleteMethodName(ctx.getTarget().getClass(), ctx.getMethod());
        be.setMethodName(methodName);

        be.setEventName(getEventName(ctx.getMethod()));

        be.setHostName(HOST_NAME);

        // A configuration failure is wrapped in BusinessEventException, so no partial event is
        // returned. The interceptor logs the exception and still returns the method result.
        try {
            be.setAppName(AppConfigUtil.getInstance().getAppFolder());
        } catch (AppConfigException e) {
            throw new BusinessEventException(
                    new StringBuilder().append("Can't create the business event for ").append(ctx.getMethod().getName())
                            .append(" invocation.").toString(), e);
        }

        return be;
    }

    /**
     * The prefix comes from the first interface of the target class's superclass, not the target
     * class itself. For example, if that superclass implements OrderService, save becomes
     * "OrderService.save". With no interfaces the result is just "save".
     */
    final static String getCompleteMethodName(Class targetClass, Method method) {
        Class superClass = targetClass.getSuperclass();
        Class[] iFaces = superClass.getInterfaces();
        String completeMethodName;
        if (iFaces.length > 0) {
            completeMethodName = new StringBuilder().append(iFaces[0].getSimpleName()).append(".").toString();
        } else {
            completeMethodName = "";
        }
        completeMethodName = new StringBuilder().append(completeMethodName).append(method.getName()).toString();
        return completeMethodName;
    }

}
