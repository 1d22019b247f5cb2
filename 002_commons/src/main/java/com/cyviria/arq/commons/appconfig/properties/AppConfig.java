package com.cyviria.arq.commons.appconfig.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is the annotation used for property injection.
 * 
 * <pre>
 * Usage:
 *    &#064;AppConfig(propertyFile="jms.properties")
 *    private Properties props ;
 * </pre>
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface AppConfig {
	// An empty value selects the default file set by Initializer, named after the application plus
	// ".properties".
	public String propertyFile() default "";
}
