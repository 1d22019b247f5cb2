package com.cyviria.arq.commons.ws.clients;

import weblogic.application.ApplicationException;
import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

/**
 * WebLogic application lifecycle listener that performs no action.
 */
@Deprecated
public class Initializer extends ApplicationLifecycleListener {

	/**
	 * Does nothing. WSClientsWarmUpStep, not this listener, registers the clients.
	 */
	@Override
    public void postStart(ApplicationLifecycleEvent evt) throws ApplicationException {
		// Nothing to do.
    }
}
