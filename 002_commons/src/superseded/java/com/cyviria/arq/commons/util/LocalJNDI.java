package com.cyviria.arq.commons.util;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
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
 * Class for dynamically resolve the local JNDI name of an interface. This class
 * support only locally deployed EJB, but looking for all applications.
 * <p>
 * The class cache the resolved EJBs to avoid JNDI tree dynamic search.
 * <p>
 * <b>Important:</b> Don't use EJB Global JNDI naming in your API, have in mind
 * that the EJB global JNDI naming must be resolved from handle point, web
 * servers.
 * 
 */
public final class LocalJNDI {

  /** The class logger. */
  private static final Logger logger = LoggerFactory.getLogger(LocalJNDI.class);

  /** The static base local resolved path. */
  private static final String BASE_LOCAL_JNDI = "java:app/ejb/";

  /** The cache of Resolved JNDI EJB names, filled by concurrent lookups. */
  private static final ConcurrentHashMap<String, LocalJndiItem> MAPPING_CACHE = new ConcurrentHashMap<String, LocalJndiItem>();

  /**
   * Looks for a local EJB using its Local interface class.<br>
   * The EJB must be Local to be Found by the container and the EJB must have
   * only one Local interface class..
   * 
   * @param <T> the generic type.
   * @param ejbLocalInterface The Local Interface class for EJB Bean.
   * @return The Local EJB, cast it to the local interface.
   */
  @SuppressWarnings("unchecked")
  public static <T> T lookupEJB(final Class<T> ejbLocalInterface)
      throws NamingException {

    // A missing @Local annotation returns null instead of throwing, so callers must check for null
    // as well as catch NamingException.
    if (ejbLocalInterface.getAnnotation(Local.class) == null) {
      logger.error(new StringBuilder("The ")
          .append(ejbLocalInterface)
          .append(" must be a Local EJB Service Interface.")
          .toString());
      return null;
    }

    // This implementation use only static locally deployed EJBs,
    // it make a complete scan of the naming services contexts.

    if (!MAPPING_CACHE.containsKey(ejbLocalInterface.getName())) {
      // The full recursive scan from java:app/ejb/ runs only on a cache miss; the first entry
      // whose class name equals the interface name wins.
      for (LocalJndiItem item : treeList(BASE_LOCAL_JNDI)) {
        if (item.getClassName().equals(ejbLocalInterface.getName())) {
          T cast = (T) fullLookup(item.getBindingName());
          // Cached only after fullLookup succeeded, so a failed lookup leaves no entry and the
          // next call scans again.
          MAPPING_CACHE.put(ejbLocalInterface.getName(), item);
          logger.debug(new StringBuilder("Found an implementation for ")
              .append(ejbLocalInterface.getSimpleName())
              .append(" with ejbName \"")
              .append(item.getName())
              .append("\".")
              .toString());
          return cast;
        }
      }
      // Also reached when the scan hit naming errors, since treeList logs them and returns
      // whatever it had collected.
      throw new NamingException(new StringBuilder(
          "Can't locate an EJB for ")
              .append(ejbLocalInterface.getSimpleName())
              .append(" local interface.")
              .toString());

    } else {
      LocalJndiItem item = MAPPING_CACHE.get(ejbLocalInterface.getName());
      // A cache hit still does a fresh JNDI lookup; only the binding name is cached, not the EJB
      // reference.
      return (T) fullLookup(item.getBindingName());
    }

  }

  /**
   * Looks for a local EJB giving you the Full naming service class.
   * 
   * @param jndiName The full path to the EJB as String.
   * 
   * @return The EJB, if not found an exception is thrown. You must check the
   *         returned object for proper class casting and security assignments.
   * 
   * @throws NamingException in case of unresolved Local EJB with
   *           ejbLocalInterface class
   */
  public static Object fullLookup(final String jndiName) throws NamingException {
    logger.debug(new StringBuilder("Looking for ")
        .append(jndiName)
        .append(" into the jndi tree.")
        .toString());
    InitialContext initialContext = new InitialContext();
    return initialContext.lookup(jndiName);
  }

  /**
   * Generate a long string with the jndi naming services tree.
   * <p>
   * Using default local base naming context java:app/ejb/ when no base is given.
   * 
   * @param baseTreeName the naming context to start from
   * @return the jndi tree
   */
  public static String treeJndi(String baseTreeName) {
    if (baseTreeName == null || baseTreeName.length() == 0) {
      baseTreeName = BASE_LOCAL_JNDI;
    }

    StringBuilder out = new StringBuilder();
    out.append(new StringBuilder("Generating jndi tree from ").append(baseTreeName)
        .append(".\n")
        .toString());
    out.append(new StringBuilder(String.valueOf(baseTreeName)).append("\n")
        .toString());
    // Recursion starts with an empty indent; each level adds one tab.
    treeJndi("", out, baseTreeName);
    out.append("---------\n");
    return out.toString();
  }

  /** Matches the cached application subtrees that are not descended into. */
  static final Pattern PATTERN_IGNORE_WEBAPP = Pattern.compile(".*app/.*/(app|bea|comp).*");

  private static String treeJndi(String indent, StringBuilder out,
      String contextName) {
    Context context = null;
    InitialContext initialContext;
    NamingEnumeration<NameClassPair> names;
    NameClassPair name;

    try {
      initialContext = new InitialContext();

      Object obj = initialContext.lookup(contextName);
      if (obj instanceof Context) {
        context = (Context) obj;
        names = context.list("");
        String bindingName;
        while (names.hasMore()) {
          String fullName = contextName;
          name = names.next();

          bindingName = name.getName();

          // Avoids a doubled separator: java:app/ejb/ plus x gives java:app/ejb/x, while
          // java:app/ejb/m plus x gives java:app/ejb/m/x.
          if (contextName.endsWith(":") || contextName.endsWith("/")) {
            fullName += bindingName;
          } else {
            fullName += "/" + bindingName;
          }

          // Remove the messy cache tree of apps
          if (!PATTERN_IGNORE_WEBAPP.matcher(fullName).find()) {
            out.append(indent + "\t+" + fullName);
            out.append("\n");
            // Recursion stops at bindings that are not contexts, which only log at debug level.
            treeJndi(indent + "\t", out, fullName);
          }

          // Filter just EJBs
          if (name.getClassName().startsWith("com.cyviria")) {
            out.append(indent + "\t+" + fullName);
            out.append("\n");
          }
        }
      } else {
        // if Not a Context ... is not a context the fullLookup
        logger.debug(new StringBuilder("Detected other type of Context ")
            .append(contextName)
            .append(" of type ")
            .append(obj.getClass())
            .toString());
      }
    } catch (NamingException n) {
      // Naming errors are logged and the output gathered so far is still returned.
      logger.error(new StringBuilder("Not a naming context: ").append(contextName)
          .toString());
    }
    return out.toString();
  }

  private static List<LocalJndiItem> treeList(String contextName) {
    Context context = null;
    InitialContext initialContext;
    NamingEnumeration<NameClassPair> names;
    NameClassPair name;

    List<LocalJndiItem> out = new ArrayList<LocalJndiItem>();

    try {
      initialContext = new InitialContext();

      Object obj = initialContext.lookup(contextName);
      if (obj instanceof Context) {
        context = (Context) obj;
        names = context.list("");
        String bindingName;
        while (names.hasMore()) {
          String fullName = contextName;
          name = names.next();

          bindingName = name.getName();

          if (contextName.endsWith(":") || contextName.endsWith("/")) {
            fullName += bindingName;
          } else {
            fullName += "/" + bindingName;
          }

          // Names matching PATTERN_IGNORE_WEBAPP are not descended into, but the entry itself can
          // still be collected below.
          if (!PATTERN_IGNORE_WEBAPP.matcher(fullName).find()) {
            out.addAll(treeList(fullName));
          }

          // Filter just Latam EJBs
          if (name.getClassName().startsWith("com.cyviria")) {
            // Text after the first '#' of the parent context; with no '#', indexOf returns -1 and
            // the whole context name is kept.
            String ejbName = contextName.substring(contextName.indexOf("#") + 1);
            // The full path becomes the binding name used by fullLookup, and the entry's own name
            // is the value lookupEJB compares with the interface name.
            LocalJndiItem item = new LocalJndiItem(ejbName, fullName, bindingName);
            out.add(item);
          }
        }

      } else {
        // A binding that is not a context yields an empty list.
        return out;
      }

    } catch (NamingException n) {
      // A naming failure drops the rest of this subtree but keeps entries gathered before it.
      logger.error(new StringBuilder("Not a naming context: ").append(contextName)
          .toString());
    }
    return out;
  }

  /**
   * Simple class to store EJB info.
   */
  private static class LocalJndiItem {

    private String name;
    private String bindingName;
    private String className;

    /**
     * Instantiates a new local jndi item.
     * 
     * @param name the name
     * @param bindingName the binding name
     * @param className the class name
     */
    LocalJndiItem(String name, String bindingName, String className) {
      this.name = name;
      this.bindingName = bindingName;
      this.className = className;
    }

    /**
     * Gets the name.
     * 
     * @return the name
     */
    public String getName() {
      return name;
    }

    /**
     * Gets the binding name.
     * 
     * @return the binding name
     */
    public String getBindingName() {
      return bindingName;
    }

    /**
     * Gets the class name.
     * 
     * @return the class name
     */
    public String getClassName() {
      return className;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
      return new StringBuilder(String.valueOf(name)).append(" <")
          .append(getClassName())
          .append(">")
          .toString();
    }
  }
}
