package com.cyviria.arq.commons.events.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>BusinessEventWebListener</code> annotation can be applied to classes
 * that implement <code>IBusinessEventWebListener</code> to register
 * them for the given event names.
 * 
 */
@Target (ElementType.TYPE)
@Retention (RetentionPolicy.RUNTIME)
public @interface BusinessEventWebListener {
	// "All" matches EventManager.ALL_EVENTS, so an unannotated web listener receives every event.
	String[] eventNames() default {"All"};
}
