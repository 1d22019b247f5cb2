/*
 * Checks that the interceptor fills the @AppConfig Properties fields of a singleton bean when the
 * container creates it. A field that names no file gets the application's default properties, and
 * one that names a file gets that file. A field that is already set is left as it is. The test
 * deploys the application first, then reads the three fields through the bean's local interface.
 */
package com.cyviria.arq.commons.appconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.interceptor.Interceptors;

import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.appconfig.properties.AppConfig;
import com.cyviria.arq.commons.appconfig.properties.AppConfigInterceptor;
import com.cyviria.arq.commons.util.LocalJNDI;

public class AppConfigInterceptorTest {

	@Local
	public interface ConfiguredService {
		Properties[] fields();
	}

	@Singleton
	@Interceptors(AppConfigInterceptor.class)
	public static class ConfiguredBean implements ConfiguredService {
		@AppConfig
		private Properties defaults;
		@AppConfig(propertyFile = "other.properties")
		private Properties other;
		/**
		 * Set to an empty Properties so the test can show the interceptor does not replace a
		 * non-null field.
		 */
		@AppConfig
		private Properties preset = new Properties();

		public Properties[] fields() {
			return new Properties[] { defaults, other, preset };
		}
	}

	@Test
	public void annotatedFieldsAreFilledWhenTheBeanIsCreated() throws Exception {
		Deployment.deploy();

		Properties[] fields = LocalJNDI.lookupEJB(ConfiguredService.class).fields();
		assertEquals("default-value", fields[0].getProperty("shop.default.key"));
		assertEquals("hello", fields[1].getProperty("greeting"));
		assertTrue("a field already set is kept", fields[2].isEmpty());
	}
}
