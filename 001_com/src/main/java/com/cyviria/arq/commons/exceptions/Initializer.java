package com.cyviria.arq.commons.exceptions;

import weblogic.application.ApplicationException;
import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

/**
 * Implementation Application Listener para el warm up de la aplicación.<br>
 * 
 * @deprecated Esta clase se encuentra deprecada por la utilizacion del framework
 *             com.cyviria.arq.commons.warmup.*
 * @see com.cyviria.arq.commons.warmup.WarmUp
 * @see LATAMExceptionWarmUpStep
 * @see com.cyviria.arq.commons.warmup.WarmUpStepInteface
 */
@Deprecated
public class Initializer extends ApplicationLifecycleListener {

	/**
	 * Procedimiento que se ejecutara antes de que la aplicación comience su
	 * ciclo de vida en el App Server.<br>
	 * 
	 * No realiza ninguna acción; la carga se hace en LATAMExceptionWarmUpStep.
	 * 
	 * @see com.cyviria.arq.commons.warmup.WarmUpStepInteface
	 * @see com.cyviria.arq.commons.warmup.WarmUpStep
	 */
	@Override
	public void preStart(ApplicationLifecycleEvent evt)
			throws ApplicationException {
		// Loading here as well as in the warm-up step would duplicate every definition, because
		// LATAMExceptionFactory.load appends to the loaded list and never clears it.
		return;
	}
}
