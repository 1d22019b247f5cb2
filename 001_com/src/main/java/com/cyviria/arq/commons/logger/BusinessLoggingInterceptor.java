package com.cyviria.arq.commons.logger;

import java.util.Arrays;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interceptor class for logging messages about EJB method invocations.
 * <p/>
 * Logging format: [ class: &lt;EJB Business Interface&gt; ][ method: &lt;method name&gt; ][ user: &lt;caller
 * user&gt; ][ parameters: &lt;invocation parameters&gt; ][ response time: &lt;method invocation
 * response time&gt; ][ return: &lt;method invocation return object&gt; ]
 * </p>
 * <p/>
 * <p>
 * Loggin notes:
 * <ul>
 * <li>Logger name is prefixed with <b>com.cyviria.business</b>
 * <li>Log messages are in info level
 * <li>User information is logged only if a caller principal is available, otherwise &lt;anonymous&gt; is logged
 * <li>Paramenters and return object are only logged if debug level is true
 * </ul>
 * </p>
 */
public class BusinessLoggingInterceptor {

    /**
     * The logger name is this prefix plus the interface name from getSimpleClassName, for example
     * "com.cyviria.business.OrderService". This lets levels be set per interface or for all business
     * loggers at once.
     */
    private static final String BUSINESS_LOGGER_NAME = "com.cyviria.business.";

    @Resource
    private SessionContext sessionContext;

    /**
     * Interception method
     * 
     * @param ctx
     *            invoked method context
     * @return object returned by the invoked method
     * @throws Exception
     */
    @AroundInvoke
    public Object log(InvocationContext ctx) throws Exception {

        String simpleClassName = getSimpleClassName(ctx);
        Logger logger = LoggerFactory.getLogger(BUSINESS_LOGGER_NAME + simpleClassName);

        // The debug flag is read once per call so the header and the trailer use the same format.
        // In debug mode every item starts on a new line, and parameters and the return value are
        // added.
        boolean isLoggerInDebugLevel = logger.isDebugEnabled();
        StringBuilder message = buildMessageHeader(ctx, simpleClassName, isLoggerInDebugLevel);

        // Calculate method response time
        long startTime = System.currentTimeMillis();
        // If the invoked method throws, the exception propagates and nothing is logged for this
        // call.
        Object returnMe = ctx.proceed();
        long endTime = System.currentTimeMillis();
        // Wall-clock milliseconds. A start of 1000 and an end of 1250 logs "250".
        long responseTime = endTime - startTime;

        addToMessage(message, "response time", String.valueOf(responseTime), isLoggerInDebugLevel);

        if (isLoggerInDebugLevel) {
            if (returnMe != null) {
                addToMessage(message, "return", returnMe.toString(), isLoggerInDebugLevel);
            } else {
                addToMessage(message, "return", "null", isLoggerInDebugLevel);
            }
        }

        logger.info(message.toString());

        return returnMe;
    }

    /**
     * Obtains the name of mostly important interface implemented by the called class.
     * 
     * @param ctx
     *            invoked method context
     * @return name of mostly important interface
     */
    private String getSimpleClassName(InvocationContext ctx) {
        // Reads the interfaces of the target's superclass, not of the runtime class itself. The
        // first interface listed wins, and "other" is used when there is none.
        Class superClass = ctx.getTarget().getClass().getSuperclass();
        Class<?>[] interfaces = superClass.getInterfaces();
        if (interfaces.length > 0) {
            return interfaces[0].getSimpleName();
        }
        return "other";
    }

    /**
     * Build the first part of the loggin message.
     * 
     * @param ctx
     *            invoked method context
     * @param simpleClassName
     *            name of mostly important interface
     * @param isLoggerInDebugLevel
     *            debug level flag
     * @return message header
     */
    private StringBuilder buildMessageHeader(InvocationContext ctx, String simpleClassName, boolean isLoggerInDebugLevel) {

        String methodName = ctx.getMethod().getName();

        StringBuilder message = new StringBuilder();

        addToMessage(message, "class", simpleClassName, isLoggerInDebugLevel);
        addToMessage(message, "method", methodName, isLoggerInDebugLevel);

        String userName = "<anonymous>";

        // A missing session context or caller principal keeps "<anonymous>".
        if (sessionContext != null && sessionContext.getCallerPrincipal() != null) {
            userName = sessionContext.getCallerPrincipal().getName();
        }

        addToMessage(message, "user", userName, isLoggerInDebugLevel);

        if (isLoggerInDebugLevel) {
            // Arrays.toString gives "[]" for a method without arguments and "null" for a null
            // array.
            addToMessage(message, "parameters", Arrays.toString(ctx.getParameters()), isLoggerInDebugLevel);
        }

        return message;
    }

    /**
     * Appends an item to the loggin message
     * 
     * @param message
     *            partial loggin message
     * @param item
     *            description of item
     * @param value
     *            value of item
     * @param isLoggerInDebugLevel
     *            debug level flag
     */
    private void addToMessage(StringBuilder message, String item, String value, boolean isLoggerInDebugLevel) {
        // Without debug the items are joined on one line, such as "[ class: X ][ method: y ]".
        if (isLoggerInDebugLevel) {
            message.append("\n");
        }
        message.append("[ ").append(item).append(": ").append(value).append(" ]");
    }

}
