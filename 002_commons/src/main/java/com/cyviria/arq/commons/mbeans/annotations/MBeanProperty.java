package com.cyviria.arq.commons.mbeans.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime for reflection on fields. Both access flags default to true, so a property
 * is read-write unless stated.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MBeanProperty {

	/**
	 * The description for the MBeanProperty.
	 */
	String description() default "";
	
	/**
	 * Is the property writable?
	 */
	boolean writable() default true;

	/**
	 * Is the property readable?
	 */
	boolean readable() default true;
}
