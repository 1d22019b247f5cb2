/*
 * Deploys the test beans and checks two logging behaviours. BusinessLoggingInterceptor writes one
 * INFO line per business call, naming the class, method, caller and response time.
 * LoggerUtilService changes a logger's level and rebuilds the log4j configuration. The first test
 * captures output by attaching an appender to the logger that line is expected on.
 */
package com.cyviria.arq.commons.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.security.auth.Subject;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.NullAppender;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.util.LocalJNDI;

public class LoggingTest {

	@Local
	public interface OrderService {
		String place(String item);
	}

	@Stateless
	@Interceptors(BusinessLoggingInterceptor.class)
	public static class OrderBean implements OrderService {
		public String place(String item) {
			return "placed " + item;
		}
	}

	public static class UserPrincipal implements Principal {
		public String getName() {
			return "jdoe";
		}
	}

	@BeforeClass
	public static void deploy() throws Exception {
		Deployment.deploy();
	}

	@Test
	public void aBusinessCallIsLoggedWithItsMethodAndCaller() throws Exception {
		final StringBuilder lines = new StringBuilder();
		// NullAppender writes nothing, so overriding doAppend turns it into a collector of each
		// event's level and rendered message.
		Logger.getLogger("com.cyviria.business.OrderService").addAppender(new NullAppender() {
			@Override
			public void doAppend(LoggingEvent event) {
				lines.append(event.getLevel()).append(' ').append(event.getRenderedMessage()).append('\n');
			}
		});
		final OrderService orders = LocalJNDI.lookupEJB(OrderService.class);
		Subject subject = new Subject(true, Collections.singleton(new UserPrincipal()), Collections.emptySet(), Collections.emptySet());
		// Running the call under Subject.doAs with the jdoe principal is what lets the expected
		// line report user jdoe.
		String result = Subject.doAs(subject, (PrivilegedExceptionAction<String>) () -> orders.place("book"));

		assertEquals("placed book", result);
		assertTrue(lines.toString(), lines.toString().matches(
				"INFO \\[ class: OrderService \\]\\[ method: place \\]\\[ user: jdoe \\]\\[ response time: \\d+ \\]\n"));
	}

	@Test
	public void theLoggerServiceChangesLevelsAndReloadsTheConfiguration() throws Exception {
		LoggerUtilService service = LocalJNDI.lookupEJB(LoggerUtilService.class);
		assertEquals("WARN", service.changeLogLevel(LoggerFactory.getLogger("com.cyviria.test.level"), "WARN"));
		assertEquals(Level.WARN, Logger.getLogger("com.cyviria.test.level").getLevel());
		// An unknown level name is expected to fall back to DEBUG.
		assertEquals("DEBUG", service.changeLogLevel(LoggerFactory.getLogger("com.cyviria.test.level"), "NO_SUCH_LEVEL"));

		// With the root appenders removed, reloading the configuration must bring back exactly one
		// root appender.
		Logger.getRootLogger().removeAllAppenders();
		service.reinitLoggerConfiguration();
		assertEquals(1, Collections.list(Logger.getRootLogger().getAllAppenders()).size());
	}
}
