/*
 * Exercises the static helpers that read the application folder: a properties file, single
 * application keys with and without a default, and a resource as a stream, a URL and a File. Names
 * with a leading slash, a subfolder or a space resolve inside the same folder. A blank name or a
 * missing file raises AppConfigException.
 */
package com.cyviria.arq.commons.appconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;

public class AppConfigUtilTest {

	@BeforeClass
	public static void deploy() throws Exception {
		Deployment.deploy();
	}

	@Test
	public void propertiesAreReadFromTheApplicationFolder() throws Exception {
		assertEquals("hello", AppConfigUtil.getInstance("other.properties").getProperties().getProperty("greeting"));
		assertEquals("default-value", AppConfigUtil.getApplicationProperty("shop.default.key"));
		// An absent key gives null; the two-argument form gives its default instead.
		assertNull(AppConfigUtil.getApplicationProperty("missing.key"));
		assertEquals("fallback", AppConfigUtil.getApplicationProperty("missing.key", "fallback"));
	}

	@Test
	public void resourcesAreFoundAsStreamURLAndFile() throws Exception {
		Properties read = new Properties();
		try (InputStream in = AppConfigUtil.getResourceFromAppFolder("other.properties")) {
			read.load(in);
		}
		assertEquals("hello", read.getProperty("greeting"));
		// The URL path must end in the folder named after the deployed application, then the file
		// name.
		assertTrue(AppConfigUtil.getURLFromAppFolder("other.properties").getPath().endsWith("/shop/other.properties"));
		assertTrue(AppConfigUtil.getFileFromAppFolder("/other.properties").isFile());
		// A name with a subfolder and a space must still map to an existing file.
		assertTrue(AppConfigUtil.getFileFromAppFolder("templates/year end.txt").isFile());
	}

	@Test
	public void aBlankNameOrAMissingFileIsRefused() {
		// Both a blank name and a file absent from the folder must raise; fail(name) reports which
		// one did not.
		for (String name : new String[] { " ", "missing.properties" }) {
			try {
				AppConfigUtil.getInstance(name);
				fail(name);
			} catch (AppConfigException expected) {
			}
		}
		try {
			AppConfigUtil.getResourceFromAppFolder("missing.txt");
			fail();
		} catch (AppConfigException expected) {
		}
	}
}
