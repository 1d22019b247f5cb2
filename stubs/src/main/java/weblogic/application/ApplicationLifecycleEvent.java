// Stand-in for WebLogic's weblogic.application.ApplicationLifecycleEvent (not WebLogic itself).
package weblogic.application;

public class ApplicationLifecycleEvent {
}
