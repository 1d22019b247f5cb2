/*
 * Stateless local EJB that exposes the static MethodCacheManager operations, clearing a named
 * region or reading its statistics text, to callers that look the bean up.
 */
package com.cyviria.arq.commons.cache;

import javax.ejb.Stateless;

/**
 * EJB for the MethodCache Manager.
 */
@Stateless(name="LATAM MethodCache Manager.", mappedName="ejb/LATAMMethodCacheManager",description="EJB for manage the method cache framework.")
public class MethodCacheManagerEJB implements MethodCacheManagerService {
	public void clearCache(String cacheName) {
		MethodCacheManager.clearCache(cacheName);
	}
	
	public String getStatInfoForCache(String cacheName){
		// Passes back null when the region can't be obtained.
		return MethodCacheManager.getStatInfo(cacheName);
	}
}
