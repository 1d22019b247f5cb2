// Stand-in for WebLogic's weblogic.application.ApplicationLifecycleListener (not WebLogic itself):
// the server calls preStart before the application starts and postStart after it.
package weblogic.application;

public abstract class ApplicationLifecycleListener {

	public void preStart(ApplicationLifecycleEvent evt) throws ApplicationException {
	}

	public void postStart(ApplicationLifecycleEvent evt) throws ApplicationException {
	}
}
