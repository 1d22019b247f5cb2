// Stand-in for WebLogic's JNDI tree (not WebLogic itself): one in-memory naming tree, Tomcat's
// NamingContext, shared by every InitialContext of the JVM. jndi.properties installs it as the default.
package weblogic.standin;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.naming.NamingContext;

public class LocalNaming implements InitialContextFactory {

	private static NamingContext root;

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		return root();
	}

	static synchronized Context root() throws NamingException {
		if (root == null) {
			root = new NamingContext(new Hashtable<String, Object>(), "standin");
		}
		return root;
	}

	/**
	 * Binds the object at the name (e.g. "java:global/shop/module/Bean"), creating the contexts on
	 * its path, and replacing what was bound there.
	 */
	public static void bind(String name, Object object) throws NamingException {
		Context context = root();
		String[] parts = name.split("/");
		for (int i = 0; i < parts.length - 1; i++) {
			try {
				context = (Context) context.lookup(parts[i]);
			} catch (NameNotFoundException e) {
				context = context.createSubcontext(parts[i]);
			}
		}
		context.rebind(parts[parts.length - 1], object);
	}
}
