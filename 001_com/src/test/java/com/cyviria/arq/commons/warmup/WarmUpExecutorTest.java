/*
 * Checks that deployment runs the framework warm-up steps before the application's, which run by
 * priority.
 */
package com.cyviria.arq.commons.warmup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;

public class WarmUpExecutorTest {

	@Test
	public void theDeploymentRunsTheFrameworkStepsThenTheApplicationStepsByPriority() throws Exception {
		Deployment.deploy();

		// Priority 20 runs before 10, and MIN_PRIORITY runs last; Failing does not throw while
		// test.warmup.fail is unset.
		assertEquals(Arrays.asList(OrderedSteps.Earlier.class, OrderedSteps.Later.class, OrderedSteps.Failing.class), OrderedSteps.RUN);
		// AppConfigWarmUpStep ran first: the default properties are loaded.
		assertNotNull(AppConfigUtil.getApplicationProperty("system.shop.test.flag"));
	}
}
