package com.cyviria.example;

import org.slf4j.LoggerFactory;

import com.cyviria.arq.commons.util.LocalJNDI;
import com.cyviria.arq.commons.warmup.WarmUpStep;
import com.cyviria.arq.commons.warmup.WarmUpStepInteface;

/**
 * The application's own warm-up step: it runs after the library's steps and lists the EJBs bound
 * for the application.
 */
@WarmUpStep(priority = WarmUpStep.MIN_PRIORITY)
public class ShowEJBsStep implements WarmUpStepInteface {

	@Override
	public void execute() {
		LoggerFactory.getLogger(ShowEJBsStep.class).info(LocalJNDI.treeJndi(null) + "Warm-up ended.");
	}
}
