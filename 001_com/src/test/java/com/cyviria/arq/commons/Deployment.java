package com.cyviria.arq.commons;

import weblogic.standin.Container;

/**
 * Deploys the test application "shop" (configuration in src/test/resources) into the WebLogic
 * stand-in, once per test JVM.
 */
public final class Deployment {

	public static final String APP = "shop";

	private static boolean deployed;

	private Deployment() {
	}

	public static synchronized void deploy() throws Exception {
		if (!deployed) {
			Container.deploy(APP);
			deployed = true;
		}
	}
}
