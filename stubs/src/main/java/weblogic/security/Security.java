// Stand-in for WebLogic's weblogic.security.Security (not WebLogic itself): the Subject of the
// current access-control context, as set with Subject.doAs.
package weblogic.security;

import java.security.AccessController;

import javax.security.auth.Subject;

public final class Security {

	private Security() {
	}

	public static Subject getCurrentSubject() {
		return Subject.getSubject(AccessController.getContext());
	}
}
