/*
 * Tests the method result cache interceptor on a singleton whose price method appends a call
 * counter to the item, so every real execution shows a new number. Results are cached per argument
 * in the named region. The cache is emptied when a method marked for invalidation runs, or when
 * either manager bean clears the region.
 */
package com.cyviria.arq.commons.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.interceptor.Interceptors;

import org.apache.jcs.JCS;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.util.LocalJNDI;

public class MethodCacheTest {

	@Local
	public interface PriceService {
		String price(String item);

		void reset();
	}

	@Singleton
	public static class PriceBean implements PriceService {
		/**
		 * Counts real executions; the singleton is shared by both tests, so its value depends on
		 * earlier calls and the tests read it rather than assume it.
		 */
		private int calls;

		@Interceptors(MethodCacheInterceptor.class)
		@MethodCacheConfig(cacheName = "prices", maxObjects = 5)
		public String price(String item) {
			return item + (++calls);
		}

		@Interceptors(MethodCacheInterceptor.class)
		@MethodCacheInvalidate(cacheName = "prices")
		public void reset() {
		}
	}

	@BeforeClass
	public static void deploy() throws Exception {
		Deployment.deploy();
	}

	@Test
	public void resultsAreCachedByArgumentsUntilTheRegionIsInvalidated() throws Exception {
		PriceService prices = LocalJNDI.lookupEJB(PriceService.class);
		String first = prices.price("a");
		// The counter follows the one-character item name. For example "a3" gives 3, so the next
		// real call returns "b4" and the one after the reset returns "a5".
		int calls = Integer.parseInt(first.substring(1));
		assertEquals(first, prices.price("a"));
		assertEquals("b" + (calls + 1), prices.price("b"));
		prices.reset();
		assertEquals("a" + (calls + 2), prices.price("a"));
		// cache.prices.maxObjects in the default properties overrides the annotation.
		assertEquals(7, JCS.getInstance("prices").getCacheAttributes().getMaxObjects());
	}

	@Test
	public void bothManagersClearARegionAndReportItsStatistics() throws Exception {
		PriceService prices = LocalJNDI.lookupEJB(PriceService.class);
		// Each manager gets its own round: cache a value for "c", clear the region, and see a
		// fresh value come back.
		for (String bean : new String[] { "LATAM_MethodCache_Manager_wl12", "LATAM MethodCache Manager." }) {
			MethodCacheManagerService manager = (MethodCacheManagerService) LocalJNDI.fullLookup("java:global/shop/classes/" + bean);
			String first = prices.price("c");
			assertEquals(first, prices.price("c"));
			manager.clearCache("prices");
			// A different string proves the method ran again after the clear instead of being
			// served from the region.
			assertTrue(!first.equals(prices.price("c")));
			String stats = manager.getStatInfoForCache("prices");
			assertTrue(stats, stats.contains("prices"));
		}
	}
}
