package com.cyviria.arq.commons.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention is required because both Initializer and the interceptor read this annotation
 * by reflection. The defaults give 10 objects, 600 s lifetime and 180 s idle time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface MethodCacheConfig {
	/**
	 * Defines the JCS cache for a specific method.
	 * @return
	 */
	String cacheName();
	/**
	 * Defines the maximum objects that the cache must have.
	 * @return
	 */
	int maxObjects() default 10;
	/**
	 * Defines if the method cache must be cleared and synchronized against another sources periodically.
	 * If it's true, the cache never will be cleaned.
	 * @return
	 */
	boolean isEternal() default false;
	/**
	 * The maximum amount of time that an object can stay on cache. If its value is reached the
	 * object will be removed from cache.
	 * @return
	 */
	int maxLifeSeconds() default 600;
	/**
	 * The maximum amount of time that an object can stay on cache without being accessed. If its 
	 * value is reached the object will be removed from cache.
	 * @return
	 */
	int idleTime() default 180;
}
