package com.cyviria.arq.commons.mbeans.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime so the annotation can be read by reflection on the annotated class.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MBean {

	/**
	 * The MBean name; empty by default.
	 */
	String name() default "";

	/**
	 * The description for the MBean.
	 */
	String description() default "--no decription--";
}
