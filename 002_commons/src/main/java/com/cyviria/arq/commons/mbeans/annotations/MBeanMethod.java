/*
 * Marks a method, kept at runtime for reflection, as an MBean operation with an optional
 * description that is empty by default.
 */
package com.cyviria.arq.commons.mbeans.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MBeanMethod {

	/**
	 * The description for the MBeanMethod.
	 */
	String description() default "";
	
}
