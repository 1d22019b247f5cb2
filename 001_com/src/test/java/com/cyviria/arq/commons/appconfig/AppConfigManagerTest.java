/*
 * Runs the same checks against two configuration manager beans, found by their global JNDI names.
 * A reload updates an already loaded Properties object in place. A file in the application folder
 * opens as a stream. The application properties file is readable through the manager.
 */
package com.cyviria.arq.commons.appconfig;

import static org.junit.Assert.assertEquals;

import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.appconfig.properties.AppConfigManagerService;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.util.LocalJNDI;

public class AppConfigManagerTest {

	@BeforeClass
	public static void deploy() throws Exception {
		Deployment.deploy();
	}

	private static void check(String beanName) throws Exception {
		AppConfigManagerService manager = (AppConfigManagerService) LocalJNDI.fullLookup("java:global/shop/classes/" + beanName);
		// Fetched before the file is rewritten, so the assertion after reloadProperties passes
		// only if the reload refreshes this same instance. Each check writes its own bean name as
		// the value, so the second run still sees a change after the first.
		Properties reloadable = AppConfigUtil.getInstance("reloadable.properties").getProperties();
		try (Writer out = new FileWriter(AppConfigUtil.getFileFromAppFolder("reloadable.properties"))) {
			out.write("value=" + beanName + "\n");
		}
		manager.reloadProperties();
		assertEquals(beanName, reloadable.getProperty("value"));

		Properties read = new Properties();
		try (InputStream in = manager.getResourceFromAppFolder("other.properties")) {
			read.load(in);
		}
		assertEquals("hello", read.getProperty("greeting"));
		assertEquals("default-value", manager.getApplicationPropertiesFile().getProperty("shop.default.key"));
	}

	@Test
	public void theManagerReloadsAndReadsTheApplicationFiles() throws Exception {
		check("LATAM_Configuration_Manager_wl12");
	}

	@Test
	public void theOlderManagerDoesTheSame() throws Exception {
		check("LATAM Configuration Manager");
	}
}
