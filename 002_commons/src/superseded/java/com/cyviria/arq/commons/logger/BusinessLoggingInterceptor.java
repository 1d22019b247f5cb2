/*
 * Times each intercepted call and logs it under a logger named from the business prefix plus the
 * simple name of the first interface implemented by the target's superclass. The call runs first.
 * The arguments and return value are logged at debug, and the elapsed time at info, only after it
 * returns, so a call that throws logs nothing here.
 */
package com.cyviria.arq.commons.logger;

import java.util.Arrays;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusinessLoggingInterceptor {

    private static final String BUSINESS_LOGGER_NAME = "com.cyviria.business.";

    @AroundInvoke
    public Object log(InvocationContext ctx) throws Exception {
        // Looks at the superclass, not the target's own class. When that superclass implements no
        // interface, the name falls back to "other".
        Class superClass = ctx.getTarget().getClass().getSuperclass();
        Class[] interfaces = superClass.getInterfaces();
        String simpleClassName;
        if (interfaces.length > 0) {
            simpleClassName = interfaces[0].getSimpleName();
        } else {
            simpleClassName = "other";
        }

        String methodName = ctx.getMethod().getName();
        Logger logger = LoggerFactory.getLogger(BUSINESS_LOGGER_NAME + simpleClassName);
        
        String id = "["+simpleClassName+"] ["+methodName+"]";

        long startTs = System.currentTimeMillis();
        Object returnMe = ctx.proceed();
        long executionTime = System.currentTimeMillis() - startTs;

        // Arguments are rendered after the call, so mutable argument objects show any changes the
        // call made to them.
        logger.debug(id + " args: " + Arrays.toString(ctx.getParameters()));
        logger.info(id + " time: " + executionTime + "ms.");
        logger.debug(id + " return: " + returnMe);

        return returnMe;

    }
}
