/*
 * Static, package-private wrapper over JCS regions addressed by name: the cache Initializer
 * defines regions here, and the interceptor and EJB read, store, clear and report through it.
 * Every operation catches CacheException and only logs it, so reads return null and writes or
 * clears are dropped.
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
		try{
			logger.info("Cache \""+cacheName+"\" was successfully configured. (" + maxObjects + ", " + eternal + ", " + maxLifeSeconds + ", " + idleTime + ")");
			CacheAccess region = JCS.defineRegion(cacheName);
			// Element attributes are copied, changed and set back as the region default, so they
			// govern items put afterwards; maxObjects is written straight into the region's cache
			// attributes.
			IElementAttributes elementAttrs = region.getDefaultElementAttributes().copy();
			
			region.getCacheAttributes().setMaxObjects(maxObjects);
			elementAttrs.setIsEternal(eternal);
			elementAttrs.setMaxLifeSeconds(maxLifeSeconds);
			elementAttrs.setIdleTime(idleTime);
			region.setDefaultElementAttributes(elementAttrs);
		}catch(CacheException e){
			logger.error("Can't configure the "+ cacheName +" cache.",e);
		}
	}

	static Object get( String cacheName, String key ){
		try {
			JCS cache = JCS.getInstance(cacheName);
			// A null here, whether a miss or a CacheException, makes executeWithCache run the real
			// method and store its result.
			return cache.get(key);
		} catch (CacheException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	static void put( String cacheName, String key, Object value ){
		try {
			logger.debug("(cache: "+ cacheName +") Put new item into the cache.");
			JCS cache = JCS.getInstance(cacheName);
			cache.put(key, value);
		} catch (CacheException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	static String getStatInfo( String cacheName ){
		try {
			JCS cache = JCS.getInstance(cacheName);
			return cache.getStats();
		} catch (CacheException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	static void clearCache( String cacheName ){
		try{
			JCS cache = JCS.getInstance(cacheName);
			// Empties the whole region, dropping entries for every parameter set of every method
			// sharing this cacheName.
			cache.clear();
		}catch(CacheException e){
			logger.error(e.getMessage(), e);
		}
	}
}
