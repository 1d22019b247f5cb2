package com.cyviria.arq.commons.cache;

import javax.ejb.Local;

/**
 * Local view only, so only callers in the same application can use it.
 */
@Local
public interface MethodCacheManagerService {
	/**
	 * Clear the cache for the specified cache name.
	 * 
	 * @param cacheName
	 */
	public void clearCache(String cacheName);
	/**
	 * Return the statistics for the specified cache name.
	 * 
	 * @param cacheName
	 * @return
	 */
	public String getStatInfoForCache(String cacheName);
}
