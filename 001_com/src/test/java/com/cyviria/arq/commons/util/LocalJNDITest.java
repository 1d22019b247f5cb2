package com.cyviria.arq.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.appconfig.properties.AppConfigManagerService;

public class LocalJNDITest {

	@BeforeClass
	public static void deploy() throws Exception {
		Deployment.deploy();
	}

	@Test
	public void lookupEJBGivesAWorkingProxyOfALibraryBean() throws Exception {
		AppConfigManagerService manager = LocalJNDI.lookupEJB(AppConfigManagerService.class);
		assertEquals("from-shop-properties", manager.getApplicationPropertiesFile().getProperty("system.shop.test.flag"));
	}

	@Test
	public void lookupEJBGivesNullForAnInterfaceThatIsNotLocal() throws Exception {
		assertNull(LocalJNDI.lookupEJB(Runnable.class));
	}

	@Test
	public void treeJndiListsTheBoundBeans() {
		String tree = LocalJNDI.treeJndi(null);
		assertTrue(tree, tree.contains("java:global/shop/classes/LATAM_Configuration_Manager_wl12"));
	}
}
