package com.cyviria.arq.commons.warmup;

import java.util.ArrayList;
import java.util.List;

/**
 * Application warm-up steps found by the scan of com.cyviria; they record the order they run in.
 * The last one fails when the system property "test.warmup.fail" is true.
 */
public final class OrderedSteps {

	public static final List<Class<?>> RUN = new ArrayList<Class<?>>();

	private OrderedSteps() {
	}

	@WarmUpStep(priority = 10)
	public static class Later implements WarmUpStepInteface {
		public void execute() {
			RUN.add(getClass());
		}
	}

	@WarmUpStep(priority = 20)
	public static class Earlier implements WarmUpStepInteface {
		public void execute() {
			RUN.add(getClass());
		}
	}

	@WarmUpStep(priority = WarmUpStep.MIN_PRIORITY)
	public static class Failing implements WarmUpStepInteface {
		public void execute() throws WarmUpStepException {
			RUN.add(getClass());
			if (Boolean.getBoolean("test.warmup.fail")) {
				throw new WarmUpStepException("step failed on purpose", new IllegalStateException("cause"));
			}
		}
	}
}
