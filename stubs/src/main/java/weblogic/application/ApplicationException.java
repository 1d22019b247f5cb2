// Stand-in for WebLogic's weblogic.application.ApplicationException (not WebLogic itself).
package weblogic.application;

public class ApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
