package com.cyviria.arq.commons.cache;

import weblogic.application.ApplicationException;
import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

/**
 * Empty lifecycle listener. preStart does nothing, so registering it has no effect.
 */
@Deprecated
public class Initializer extends ApplicationLifecycleListener {

	/*
	 * This method receives the ApplicationLifecycleEvent object when a
	 * pre-start event occurs.
	 */
	@Override
	public void preStart(ApplicationLifecycleEvent evt) throws ApplicationException {
	}
}
