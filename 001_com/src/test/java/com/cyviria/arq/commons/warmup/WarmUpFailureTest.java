/*
 * Sets test.warmup.fail and checks that Deployment.deploy then throws, not returns, a
 * RuntimeException with the expected message and a cause.
 */
package com.cyviria.arq.commons.warmup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.cyviria.arq.commons.Deployment;

public class WarmUpFailureTest {

	@Test
	public void aFailingStepStopsTheDeployment() throws Exception {
		// This system property is not cleared afterwards, so it stays set for the rest of the JVM.
		System.setProperty("test.warmup.fail", "true");
		try {
			Deployment.deploy();
			fail("the deployment went on");
		} catch (RuntimeException e) {
			assertEquals("step failed on purpose", e.getMessage());
			assertEquals("cause", e.getCause().getMessage());
		}
	}
}
