package com.cyviria.arq.commons.events.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>BusinessEvent</code> annotation can be use by the business methods
 * to explicitly set the business event name.
 * 
 * A method annotated with @BusinessEvent will, if the
 * <code>BusinessEventPublisherInterceptor</code> class is configured to be
 * executed, send a business event each time it is invoked, using the name
 * assigned to it.
 * 
 */
@Target (ElementType.METHOD)
@Retention (RetentionPolicy.RUNTIME)
public @interface BusinessEvent {
	// An empty name means the event takes the invoked method's name instead; see
	// InterceptorHelper.getEventName.
	String eventName() default "";
}
