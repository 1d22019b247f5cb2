/*
 * Exposes clearing and statistics of a named method cache as a singleton EJB, passing the name
 * straight to MethodCacheManager; getStatInfoForCache returns null when JCS fails.
 */
package com.cyviria.arq.commons.cache;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;

@Singleton(name = "LATAM_MethodCache_Manager_wl12", description = "EJB for manage the method cache framework")
public class MethodCacheManagerEJBImpl implements MethodCacheManagerService {

	@PostConstruct
	void init() {
	}

	@Override
	public void clearCache(String cacheName) {

		MethodCacheManager.clearCache(cacheName);

	}

	@Override
	public String getStatInfoForCache(String cacheName) {

		return MethodCacheManager.getStatInfo(cacheName);

	}

}
