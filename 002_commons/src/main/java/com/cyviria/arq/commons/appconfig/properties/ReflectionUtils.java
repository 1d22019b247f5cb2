package com.cyviria.arq.commons.appconfig.properties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reflection helpers for the configuration injection.
 */
final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/**
	 * Makes the field accessible when it or its class is not public, or it is final.
	 */
	static void makeAccessible(Field field) {
		if (!Modifier.isPublic(field.getModifiers()) || !Modifier.isPublic(field.getDeclaringClass().getModifiers())
				|| Modifier.isFinal(field.getModifiers())) {
			field.setAccessible(true);
		}
	}
}
