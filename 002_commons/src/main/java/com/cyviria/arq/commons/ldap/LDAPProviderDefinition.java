package com.cyviria.arq.commons.ldap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicate a ldap provider definition. To be used with the {@link LDAPProvider} extension.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface LDAPProviderDefinition {
	/**
	 * The annotation is retained at runtime so it can be read by reflection, and it applies only
	 * to types.
	 */
	public String name();
}
