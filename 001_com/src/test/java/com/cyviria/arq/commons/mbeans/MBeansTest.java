/*
 * Checks that an AbstractMBean subclass annotated with MBean is registered on deployment and is
 * driven through the JMX server. Annotated fields become attributes, written through their
 * setters, and annotated methods become operations. Exceptions from the bean's own code reach the
 * caller wrapped in MBeanException, while writing a read-only attribute fails with
 * AttributeNotFoundException.
 */
package com.cyviria.arq.commons.mbeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.mbeans.abstracts.AbstractMBean;
import com.cyviria.arq.commons.mbeans.annotations.MBean;
import com.cyviria.arq.commons.mbeans.annotations.MBeanMethod;
import com.cyviria.arq.commons.mbeans.annotations.MBeanProperty;

public class MBeansTest {

	@MBean(name = "counter", description = "A counter")
	public static class Counter extends AbstractMBean {
		@MBeanProperty(description = "Step of each increment")
		private Integer step = 1;
		/**
		 * writable is false, so the server refuses to set this attribute even though a getter
		 * exists.
		 */
		@MBeanProperty(description = "Current value", writable = false)
		private Integer value = 0;

		public Integer getStep() {
			return step;
		}

		public void setStep(Integer step) {
			if (step < 1) {
				throw new IllegalArgumentException("the step must be positive");
			}
			this.step = step;
		}

		public Integer getValue() {
			return value;
		}

		@MBeanMethod(description = "Adds the step")
		public Integer increment() {
			value += step;
			return value;
		}

		@MBeanMethod(description = "Takes the step off")
		public Integer decrement() {
			// With value 0 and step 1 at the start, the first decrement lands here.
			if (value < step) {
				throw new IllegalStateException("the counter can't go below zero");
			}
			value -= step;
			return value;
		}

		@MBeanMethod(description = "Adds the step once per tag")
		public Integer tag(List<String> tags) {
			// Adds the step once per list element: step 5 and two tags add 10.
			value += step * tags.size();
			return value;
		}
	}

	@Test
	public void annotatedMBeansAreRegisteredAndManagedThroughTheServer() throws Exception {
		Deployment.deploy();
		MBeanServer server = (MBeanServer) new InitialContext().lookup("java:comp/env/jmx/runtime");
		ObjectName name = new ObjectName("shop.com.cyviria.arq.commons.mbeans:Name=shop-counter,Type=Counter");

		try {
			// Fresh counter: value 0, step 1.
			server.invoke(name, "decrement", new Object[0], new String[0]);
			fail("the counter went below zero");
		} catch (MBeanException expected) {
			assertTrue(expected.getTargetException() instanceof IllegalStateException);
		}
		try {
			// setStep refuses 0, and the server wraps that in MBeanException.
			server.setAttribute(name, new Attribute("step", 0));
			fail("a step of 0 was taken");
		} catch (MBeanException expected) {
			assertTrue(expected.getTargetException() instanceof IllegalArgumentException);
		}
		server.setAttribute(name, new Attribute("step", 5));
		assertEquals(5, server.getAttribute(name, "step"));
		assertEquals(5, server.invoke(name, "increment", new Object[0], new String[0]));
		assertEquals(5, server.getAttribute(name, "value"));
		// 5 + 5 * 2 = 15; the signature names the parameter type List.
		assertEquals(15, server.invoke(name, "tag", new Object[] { Arrays.asList("a", "b") }, new String[] { "java.util.List" }));
		try {
			server.setAttribute(name, new Attribute("value", 9));
			fail("a read-only attribute was written");
		} catch (AttributeNotFoundException expected) {
		}
		// Null params and signature act as no arguments: 15 + 5 = 20.
		assertEquals(20, server.invoke(name, "increment", null, null));
		// setAttributes returns only the attributes it set: step is taken, and the read-only value
		// is left out without an exception.
		assertEquals(Arrays.asList(new Attribute("step", 2)),
				server.setAttributes(name, new AttributeList(Arrays.asList(new Attribute("step", 2), new Attribute("value", 9)))).asList());
	}
}
