/*
 * Hooks into the WebLogic application lifecycle, but its pre-start callback is empty, so
 * deployment startup does nothing here.
 */
package com.cyviria.arq.commons.ldap;

import weblogic.application.ApplicationException;
import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

@Deprecated
public class Initializer extends ApplicationLifecycleListener {

	@Override
	public void preStart(ApplicationLifecycleEvent evt) throws ApplicationException {
	}

}
