package com.cyviria.arq.commons.mbeans;

import weblogic.application.ApplicationException;
import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

/**
 *         <b>OBSOLETO. La logica fue movida a {@link MBeansWarmUpStep}.</b>
 */
@Deprecated
public class Initializer extends ApplicationLifecycleListener{


	/**
	 * Does nothing on purpose: MBean registration is done by MBeansWarmUpStep.
	 */
	@Override
	public void postStart(ApplicationLifecycleEvent evt)
			throws ApplicationException {
		// OBSOLETO. La logica fue movida a MBeansWarmUpStep.
	}
}
