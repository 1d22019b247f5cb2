/*
 * Checks what deployment's warm-up leaves behind: a key from the application properties set as a
 * JVM system property, and log4j configured with a console appender.
 */
package com.cyviria.arq.commons.appconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.apache.log4j.Logger;
import org.junit.Test;

import com.cyviria.arq.commons.Deployment;

public class AppConfigWarmUpStepTest {

	@Test
	public void systemKeysBecomeSystemPropertiesAndLog4jIsConfigured() throws Exception {
		Deployment.deploy();

		assertEquals("from-shop-properties", System.getProperty("shop.test.flag"));
		assertNotNull(Logger.getRootLogger().getAppender("console"));
	}
}
