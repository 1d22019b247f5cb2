/*
 * Runtime method marker naming a cache region that the interceptor clears before each call; it
 * takes priority over MethodCacheConfig.
 */
package com.cyviria.arq.commons.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface MethodCacheInvalidate {
	String cacheName();
}
