/*
 * Deprecated holder whose only method delegates to Reflections.getLatamReflections, which scans
 * anew each call.
 */
package com.cyviria.arq.commons.util;

@Deprecated
public final class ReflectionsUtil {

	private ReflectionsUtil() { }
	
	@Deprecated
	public static Reflections getLatamReflections() {
		return Reflections.getLatamReflections();
	}
	
}
