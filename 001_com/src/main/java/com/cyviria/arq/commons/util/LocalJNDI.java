package com.cyviria.arq.commons.util;

import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ejb.Local;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LOOKS FOR EJB Services:
 * 	It is able to search and get any EJB service of the application with an
 * 	inspection of the JNDI Tree.
 */
public final class LocalJNDI {
	private static final Logger logger = LoggerFactory.getLogger(LocalJNDI.class);

	/**
	 * Full java:/global JNDI name used to access local EJB implementations.
	 */
	private static final String BASE_LOCAL_JNDI = "java:global/";

	/**
	 * Cache for the already searched EJBs.
	 * 
	 * KEY - The name of the local interface<br>
	 * VALUE - The built JNDI name<br>
	 */
	private static final Map<String, String> LOCAL_JNDI_ITEMS = new HashMap<String, String>();

	/**
	 * Pattern to match all webapp added subcontexts that we don't want
	 * to check for EJB implementations.
	 * We are interested only on EJB implementations.
	 */
	private static final Pattern PATTERN_IGNORE_WEBAPP = Pattern.compile(".*app/.*/(app|bea|comp).*");
	
	/**
	 * The searchLocalEJBs() method is called when the LocalJNDI class is
	 * loaded, so this class always holds a reference to all the local EJBs
	 * found in the current application. The search should be executed only
	 * one time.
	 */
	static {
		// Runs once, when the class loads. If the scan fails it is logged and the cache stays
		// empty, so every lookupEJB throws until searchLocalEJBs is called again.
		searchLocalEJBs();
	}
	
	/**
	 * Returns a reference for a local EJB service connected to this
	 * application. It is able to locate an EJB implementation even on
	 * another web module at the same application.<br>
	 * This uses java:/global lookup to ensure full URI jndi namespace is used.<br>
	 * <br>
	 * Example:<br>
	 * Given <code>java:global/appcore-ear/appcore-timer/com.cyviria.arq.commons.appconfig.ejb.AppConfig</code><br />
	 * a call to <code>LocalJNDI.lookupEJB(AppConfig.class);</code> will return a reference to
	 * <code>com.cyviria.arq.commons.appconfig.ejb.AppConfig</code> even if the full URI is
	 * <code>java:global/appcore-ear/appcore-timer/com.cyviria.arq.commons.appconfig.ejb.AppConfig</code> and the
	 * local JNDI name is just <code>com.cyviria.arq.commons.appconfig.ejb.AppConfig</code><br>
	 * 
	 * @throws NamingException	- In case the local EJB service isn't found for the given implementation interface
	 * 
	 * @return A <code>Object</code> including a reference to the EJB service
	 * found for the given <code>ejbLocalInterface</code>, or <code>null</code> if the
	 * given interface isn't a Local EJB Service Interface.
	 */
	public static <T> T lookupEJB(Class<T> ejbLocalInterface) throws NamingException {
		// Ensure the interface is an EJB Local interface
		if(ejbLocalInterface.getAnnotation(Local.class) == null) {
			logger.error("The "+ejbLocalInterface+" must be a Local EJB Service Interface.");
			// A non-@Local interface yields null rather than an exception, so callers must check
			// for it.
			return null;
		}
		
		// Only interfaces registered by the scan resolve. The cache is keyed by fully qualified
		// interface name and holds names, not references.
		String bindingName = LOCAL_JNDI_ITEMS.get(ejbLocalInterface.getName());
		if(bindingName != null) {
			// Unchecked cast: a binding of another type surfaces as ClassCastException where the
			// caller assigns the result.
			T obj = (T)fullLookup(bindingName);
			
			if(logger.isDebugEnabled())
				logger.debug("Found an implementation for "+ejbLocalInterface.getSimpleName()+".");
			
			return obj;
		}
		
		throw new NamingException("Can't locate an EJB for "+ejbLocalInterface.getSimpleName()+" local interface.");
	}

	/**
	 * Performs a JNDI lookup of the given full name.
	 * 
	 * @param jndiName	Full JNDI name to look up.
	 * @throws NamingException	If the name isn't found.
	 */
	public static Object fullLookup(String jndiName) throws NamingException {
		if(logger.isDebugEnabled())
			logger.debug("Looking for "+jndiName+" into the jndi tree.");
		// Every call does a fresh lookup, so each call may return a new reference.
		InitialContext iniCtx = new InitialContext();
		try {
			return iniCtx.lookup(jndiName);
		} finally {
			iniCtx.close();
		}
	}

	/**
     * Enumerates all elements of the JNDI tree.<br>
     * Calls JNDI tree inspecting method {@link #treeJndi(String, StringBuilder, String)}.
     * If no <code>baseTreeName</code> is given, the tree starts at
     * <i>java:global/{appName}/</i>, using {@link AppConfigUtil#getAppName()}.
     * 
     * @return A String including the entire JNDI tree.
     */
    public static String treeJndi(String baseTreeName) {
    	// A null or empty base falls back to the application root, e.g. app name "shop" gives
    	// "java:global/shop/".
    	if(baseTreeName == null || baseTreeName.length() == 0) {
        	String appName = AppConfigUtil.getAppName();
            baseTreeName = BASE_LOCAL_JNDI + appName + "/";
        }

        StringBuilder out = new StringBuilder();
        out.append("Generating jndi tree from "+baseTreeName+".\n");
        out.append(baseTreeName+"\n");
        
        treeJndi("", out, baseTreeName);
        out.append("---------\n");

        return out.toString();
    }

    
    /**
     * Helper method to iterate JNDI tree in order to document/log
     * current contents of the JNDI directories below an entry point
     * (known as {nameCtx}).
     * 
     * This method iterates recursively through JNDI tree context
     * directories and appends each binded (jndi) name found to 
     * the given <code>out</code> {@link StringBuilder} output
     * parameter.<br>
     * 
     * @param indent (String) iterator used to display indentation of contents
     * @param out (StringBuilder) resulting output used along 
     * all recursion calls (for efficiency)
     * @param nameCtx (String) current context name in the JNDI tree
     * @return the contents of the given <code>out</code> {@link StringBuilder} parameter
     */
    private static String treeJndi(String indent, StringBuilder out, String nameCtx) {
        try {
            InitialContext ctx = new InitialContext();
            Object obj = ctx.lookup(nameCtx);
            
            if (obj instanceof Context) {
                Context ctxSuper = (Context) obj;
                NamingEnumeration<NameClassPair> nrEx = ctxSuper.list("");
                
                while (nrEx.hasMore()) {
                    String nextName = nameCtx;
                    NameClassPair next = nrEx.next();
                    String s = next.getName();
					// Avoids a doubled separator: "java:global/" + "x" stays "java:global/x",
					// while "java:global/a" becomes "java:global/a/x".
					if(nameCtx.endsWith(":") || nameCtx.endsWith("/"))
						nextName += s;
					else
						nextName += "/"+s;
        
					// Names matching the ignore pattern are neither listed nor descended into;
					// those whose class name starts with the package prefix are still listed.
					if(!(PATTERN_IGNORE_WEBAPP.matcher(nextName).find())) {
						out.append(indent + "\t+" + nextName);
						out.append("\n");
						treeJndi(indent + "\t", out, nextName);
					}
					else if(next.getClassName().startsWith("com.cyviria")) {
						out.append(indent + "\t+" + nextName);
						out.append("\n");
					}
                } 
            } else {
            	// Leaf objects are only logged here; they appear in the output through their
            	// parent's listing.
            	logger.debug("Detected other type of Context "+nameCtx+" of type "+obj.getClass());
            }
          
        } catch (NamingException n) {
        	// A naming failure drops only this branch, and the rest of the tree is still walked.
        	logger.error("Not a naming context: "+nameCtx);
        }

        return out.toString();
    }
    
    /**
     * Searches for all the existing local EJBS implementations in the current application.
     * <br>
     * The search is done into the Application JNDI namespace. Any local EJB present at the
     * application can be obtained using a <code>LocalJNDI.lookupEJB(localEJBInterface)</code>
     * JNDI query.
     * <br>
     */
    public static void searchLocalEJBs() {
    	// A non-empty cache makes repeat calls no-ops, so later bindings are never picked up. An
    	// empty cache, for example after a failed scan, allows a retry.
    	if(!LOCAL_JNDI_ITEMS.isEmpty())
    		return;
    	
		try {
			InitialContext ctx = new InitialContext();
			
			String appName = AppConfigUtil.getAppName();
			String jndiPath = BASE_LOCAL_JNDI+appName+"/";
			// Obtain a top level tree containing reference to all web applications at the same ear with EJBs
			addEjbsOnTree(ctx, jndiPath);
		} catch(NamingException ex) {
			// A failure anywhere in the recursion stops the rest of the scan, but entries already
			// added stay in the cache.
			logger.error(ex.getMessage(), ex);
		}

		if(logger.isDebugEnabled()) {
			StringBuilder out = new StringBuilder();
			out.append("\nRegistered Application EJB's:\n");
			for(String key : LOCAL_JNDI_ITEMS.keySet()) {
				out.append("\t"+key+" ( "+LOCAL_JNDI_ITEMS.get(key)+" )\n");
			}
			logger.debug(out.toString());
		}
    }
    
    /**
     * Iterates the JNDI tree from the given <code>jndiPath</code> JNDI context.
     * For each entry found, calls itself recursively if the entry name does not
     * match the pattern {@link #PATTERN_IGNORE_WEBAPP}.
     * <br>
     * If the path refers to an object implementing a local EJB interface, it registers
     * the <code>jndiPath</code> for accessing that local EJB implementation to the
     * {@link #LOCAL_JNDI_ITEMS} map.
     * 
     * @param ctx InitialContext to perform the JNDI tree iterations using
     * <code>lookup</code> and <code>list</code> JNDI methods.
     * @param jndiPath Full URI Path for the <code>java:global</code> namespace to 
     * perform the search of EJB Services.
     */
    private static void addEjbsOnTree(InitialContext ctx, String jndiPath) throws NamingException {
    	if(logger.isDebugEnabled())
    		logger.debug("Adding "+jndiPath);
    	
        Object obj = ctx.lookup(jndiPath);
        if (obj instanceof Context) {
            Context ctxSuper = (Context) obj;
            NamingEnumeration<NameClassPair> nrEx = ctxSuper.list("");
            
            while (nrEx.hasMore()) {
                String nextName = jndiPath;
                NameClassPair next = nrEx.next();
                String s = next.getName();
				if(jndiPath.endsWith(":") || jndiPath.endsWith("/"))
					nextName += s;
				else
					nextName += "/"+s;
    
				// Only non-matching names are descended into. Matching names are skipped, with a
				// warning when their class is under the package prefix.
				if(!(PATTERN_IGNORE_WEBAPP.matcher(nextName).find()))
					addEjbsOnTree(ctx, nextName);
				else if(next.getClassName().startsWith("com.cyviria"))
					logger.warn("EJB not re? "+nextName);
            } 
        } else {
        	// Only the interfaces declared directly by the bound object's class decide the cache
        	// key.
        	Class iface = getEjbLocalInterface(obj.getClass());
    		if(iface != null) {
    			if(logger.isDebugEnabled())
    				logger.debug("+++ Adding "+iface.getName()+" --> "+jndiPath);
    			// If two bindings expose the same local interface, the one visited last overwrites
    			// the earlier one.
    			LOCAL_JNDI_ITEMS.put(iface.getName(), jndiPath);
    		} else {
    			logger.info("Detected other type of Context element on \""+jndiPath+"\" of type "+obj.getClass());
    		}
        }
    }
    
    /**
     * Reads all the implemented interfaces from a given <code>ejbClass</code> class
     * and checks with <code>null != iface.getAnnotation(Local.class)</code> which of
     * them is mark as a Local EJB Service Interface.
     * @param ejbClass Local EJB implementation class.
     * @return The first implemented <i>Local Interface</i> or <code>null</code> if none found.
     */
    private static Class getEjbLocalInterface(Class ejbClass) {
    	// getInterfaces returns only directly declared interfaces, in declaration order. The first
    	// @Local one wins.
    	for(Class iface : ejbClass.getInterfaces()) {
    		Local local = (Local)iface.getAnnotation(Local.class);
			if(local != null) {
				return iface;
			}
    	}
    	
    	return null;
    }
}
