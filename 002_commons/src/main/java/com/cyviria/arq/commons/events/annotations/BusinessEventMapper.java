package com.cyviria.arq.commons.events.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* The <code>BusinessEventMapper</code> annotation can be applied to classes
* that implement <code>IBusinessEventMapper</code> to bind them to an event name.
* 
*/
@Target (ElementType.TYPE)
@Retention (RetentionPolicy.RUNTIME)
public @interface BusinessEventMapper {
	// No default: every mapper must name the event it is bound to.
	String eventName();
}
