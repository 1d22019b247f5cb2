/*
 * Checks LocalJNDI.lookupEJB and treeJndi after deployment: a library bean comes back as a working
 * proxy, a bean bound by a web module is found by its local interface, a non-local interface gives
 * null, and the tree lists bound names.
 */
package com.cyviria.arq.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.ejb.Local;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.appconfig.properties.AppConfigManagerService;

import weblogic.standin.LocalNaming;

public class LocalJNDITest {

	@Local
	public interface OrderLookup {
	}

	public static class OrderLookupBean implements OrderLookup {
	}

	/**
	 * One instance, bound before deployment, so the lookup can be checked by identity.
	 */
	private static final OrderLookupBean ORDER_LOOKUP = new OrderLookupBean();

	@BeforeClass
	public static void deploy() throws Exception {
		// Bound by a web module, under a name that starts with "o".
		LocalNaming.bind("java:global/shop/webapp/ejb/orderLookup", ORDER_LOOKUP);
		Deployment.deploy();
	}

	@Test
	public void lookupEJBGivesAWorkingProxyOfALibraryBean() throws Exception {
		AppConfigManagerService manager = LocalJNDI.lookupEJB(AppConfigManagerService.class);
		// Reading a property through the returned object proves the proxy reaches the bean.
		assertEquals("from-shop-properties", manager.getApplicationPropertiesFile().getProperty("system.shop.test.flag"));
	}

	@Test
	public void lookupEJBFindsABeanBoundInAWebModule() throws Exception {
		assertSame(ORDER_LOOKUP, LocalJNDI.lookupEJB(OrderLookup.class));
	}

	@Test
	public void lookupEJBGivesNullForAnInterfaceThatIsNotLocal() throws Exception {
		// Runnable has no Local annotation.
		assertNull(LocalJNDI.lookupEJB(Runnable.class));
	}

	@Test
	public void treeJndiListsTheBoundBeans() {
		// Called with null; the output must contain this global name.
		String tree = LocalJNDI.treeJndi(null);
		assertTrue(tree, tree.contains("java:global/shop/classes/LATAM_Configuration_Manager_wl12"));
	}
}
