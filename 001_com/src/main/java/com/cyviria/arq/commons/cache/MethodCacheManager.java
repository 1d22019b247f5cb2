/*
 * Wraps JCS regions named by cache name in static, package-private calls: initCache sets a
 * region's size limit and default element expiry, and get, put, getStatInfo and clearCache later
 * reach the same region through JCS.getInstance. Every CacheException is logged and swallowed, so
 * callers get null or nothing back instead of an exception.
 */
package com.cyviria.arq.commons.cache;

import org.apache.jcs.JCS;
import org.apache.jcs.access.CacheAccess;
import org.apache.jcs.access.exception.CacheException;
import org.apache.jcs.engine.behavior.IElementAttributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodCacheManager {

	private static final Logger logger = LoggerFactory.getLogger(MethodCacheManager.class);

	static void initCache(String cacheName, Integer maxObjects, Boolean eternal, Integer maxLifeSeconds, Integer idleTime) {

		try {

			logger.info("Cache \"" + cacheName + "\" was successfully initialized (maxObjects=" + maxObjects + ", eternal=" + eternal
			        + ", maxLifeSeconds=" + maxLifeSeconds + ", idleTime=" + idleTime + ").");

			CacheAccess region = JCS.defineRegion(cacheName);
			// The defaults are copied, changed and set back below, so the expiry settings become
			// the region's defaults for elements put later.
			IElementAttributes elementAttrs = region.getDefaultElementAttributes().copy();
			// All arguments are unboxed by these setters, so a null one throws
			// NullPointerException, which this catch block does not handle.
			region.getCacheAttributes().setMaxObjects(maxObjects);
			elementAttrs.setIsEternal(eternal);
			elementAttrs.setMaxLifeSeconds(maxLifeSeconds);
			elementAttrs.setIdleTime(idleTime);
			region.setDefaultElementAttributes(elementAttrs);

		} catch (CacheException e) {
			logger.error("[cache: " + cacheName + "] Can't configure the cache.", e);
		}
	}

	static Object get(String cacheName, String key) {

		try {
			JCS cache = JCS.getInstance(cacheName);
			return cache.get(key);
		} catch (CacheException e) {
			logger.error(e.getMessage(), e);
		}

		// Null means a miss or a failed lookup; put refuses null values, so it never means a
		// stored null.
		return null;

	}

	static void put(String cacheName, String key, Object value) {

		if (value == null) {
			logger.error("[cache: " + cacheName + "] Value must not be null.");
			return;
		}

		try {

			if (logger.isDebugEnabled()) {
				logger.debug("[cache: " + cacheName + "] Put new item into the cache.");
			}

			JCS cache = JCS.getInstance(cacheName);
			cache.put(key, value);
		} catch (CacheException e) {
			logger.error(e.getMessage(), e);
		}

	}

	static String getStatInfo(String cacheName) {

		try {

			JCS cache = JCS.getInstance(cacheName);
			return cache.getStats();
		} catch (CacheException e) {
			logger.error(e.getMessage(), e);
		}

		return null;

	}

	static void clearCache(String cacheName) {

		try {

			JCS cache = JCS.getInstance(cacheName);
			cache.clear();
		} catch (CacheException e) {
			logger.error(e.getMessage(), e);
		}

	}

}
