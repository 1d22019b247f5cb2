/*
 * Tests the order in which WarmUpStepList yields steps that were added in any order. Each nested
 * class is an empty step whose @WarmUpStep settings alone decide its place. order() adds the
 * instances and then reads back their classes.
 */
package com.cyviria.arq.commons.warmup;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WarmUpStepListTest {

	static class Step implements WarmUpStepInteface {
		public void execute() {
		}
	}

	@WarmUpStep(priority = 10)
	static class High extends Step {
	}

	@WarmUpStep(priority = 5)
	static class Mid extends Step {
	}

	/**
	 * No priority is given here, yet the first test expects this step after Mid, so the
	 * annotation's default ranks below 5.
	 */
	@WarmUpStep
	static class Low extends Step {
	}

	@WarmUpStep(priority = WarmUpStep.NO_PRIORITY, beforeStepClass = Mid.class)
	static class BeforeMid extends Step {
	}

	@WarmUpStep(priority = WarmUpStep.NO_PRIORITY, afterStepClass = High.class)
	static class AfterHigh extends Step {
	}

	@WarmUpStep(priority = WarmUpStep.NO_PRIORITY)
	static class Unordered extends Step {
	}

	private static List<Class<?>> order(WarmUpStepInteface... steps) {
		WarmUpStepList list = new WarmUpStepList();
		for (WarmUpStepInteface step : steps) {
			list.addStep(step);
		}
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (WarmUpStepInteface step : list) {
			classes.add(step.getClass());
		}
		return classes;
	}

	@Test
	public void higherPriorityRunsFirst() {
		assertEquals(java.util.Arrays.asList(High.class, Mid.class, Low.class), order(new Low(), new Mid(), new High()));
	}

	@Test
	public void beforeAndAfterPlaceAStepNextToItsTarget() {
		// AfterHigh lands right after High and BeforeMid right before Mid, even though both are
		// added ahead of their targets.
		assertEquals(java.util.Arrays.asList(High.class, AfterHigh.class, BeforeMid.class, Mid.class, Low.class),
				order(new BeforeMid(), new Low(), new AfterHigh(), new Mid(), new High()));
	}

	@Test
	public void aStepWithNoPriorityAndNoTargetIsLeftOut() {
		// Unordered has NO_PRIORITY and no before or after target, so the list never yields it.
		assertEquals(java.util.Arrays.asList(Mid.class), order(new Unordered(), new Mid()));
	}
}
