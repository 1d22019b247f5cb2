package com.cyviria.arq.commons.appconfig;

import weblogic.application.ApplicationException;
import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

/**
 * An ApplicationLifecycleListener that no longer performs any initialization.
 * 
 * @deprecated Initialization is done by {@link AppConfigWarmUpStep}.
 */
@Deprecated
public class Initializer extends ApplicationLifecycleListener {

	/**
	 * Empty body: registering this listener has no effect, and setup runs in AppConfigWarmUpStep.
	 */
	public void preStart(ApplicationLifecycleEvent evt)
			throws ApplicationException {
	}

}
