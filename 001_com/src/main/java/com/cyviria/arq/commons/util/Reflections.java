/*
 * Extends the reflections library's scanner with a fixed configuration. It gathers URLs from
 * several class loaders and classpath helpers, keeps only inputs under one package prefix, and
 * indexes subtypes, resources and type annotations. A static block puts extra VFS URL types at the
 * front of the library's default list before any instance is built. getBusinessReflections lazily
 * creates one shared instance, while getLatamReflections scans anew on each call.
 */
package com.cyviria.arq.commons.util;

import java.lang.reflect.Field;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.reflections.scanners.ResourcesScanner;
import org.reflections.scanners.Scanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;
import org.reflections.vfs.EmptyJarUrlType;
import org.reflections.vfs.ExplodedJarUrlType;
import org.reflections.vfs.FailsafeJarUrlType;
import org.reflections.vfs.LoggerUrlType;
import org.reflections.vfs.RarFileExcluderUrlType;
import org.reflections.vfs.Vfs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is just a wrapper of the real reflections library that allows to customize
 * the calls with the correct defaults.
 */
public final class Reflections extends org.reflections.Reflections {

	private static final Logger logger = LoggerFactory.getLogger(Reflections.class);
	
	/**
	 * Used only as the monitor that guards the lazy creation of the shared instance.
	 */
	private static final Object lock = new Object[0];

	/**
	 * Null until the first getBusinessReflections call.
	 */
	private static Reflections reflections = null;

	static {
		// Registers additional VFS Url Types ahead of the default ones.
		List<Vfs.UrlType> defaultTypes = Vfs.getDefaultUrlTypes();
		// Each type is inserted at index 0, so the final order is the reverse of these lines:
		// LoggerUrlType, EmptyJarUrlType, RarFileExcluderUrlType, ExplodedJarUrlType,
		// FailsafeJarUrlType, then the library defaults.
		defaultTypes.add(0, new FailsafeJarUrlType());
		defaultTypes.add(0, new ExplodedJarUrlType());
		defaultTypes.add(0, new RarFileExcluderUrlType());
		defaultTypes.add(0, new EmptyJarUrlType());
		defaultTypes.add(0, new LoggerUrlType());
	}
	
    /**
     * Scans within the "com.cyviria" package prefix.
     */
    public Reflections() {
        // Both factory methods use this default prefix.
        this("com.cyviria");
    }

    /**
     * Scans within the given package prefix.
     */
    public Reflections(final String prefix) {
        super(buildReflectionsConfigurationBuilder(prefix));
    }

    public static final ConfigurationBuilder buildReflectionsConfigurationBuilder(final String prefix) {
		// The URL sources overlap and may include the whole classpath; the input filter is what
		// restricts scanning to classes under the prefix. SubTypesScanner(false) also keeps types
		// whose direct supertype is Object.
		return new ConfigurationBuilder().addClassLoader(Reflections.class.getClassLoader()).addClassLoader(ClassLoader.getSystemClassLoader())
				.addClassLoader(Thread.currentThread().getContextClassLoader()).addUrls(forDomain(Reflections.class.getClassLoader()))
				.addUrls(forDomain(Thread.currentThread().getContextClassLoader())).addUrls(ClasspathHelper.forPackage(prefix))
				.addUrls(ClasspathHelper.forPackage(prefix, Reflections.class.getClassLoader()))
				.addUrls(ClasspathHelper.forClassLoader()).addUrls(ClasspathHelper.forClassLoader(ClasspathHelper.contextClassLoader()))
				.addUrls(ClasspathHelper.forClassLoader(Reflections.class.getClassLoader()))
				.addUrls(ClasspathHelper.forClassLoader(ClasspathHelper.staticClassLoader())).filterInputsBy((new FilterBuilder()).includePackage(prefix))
				.addScanners(new Scanner[] { new SubTypesScanner(false), new ResourcesScanner(), new TypeAnnotationsScanner() });
    }

	public static final Reflections getBusinessReflections() {
		// Guards the null check and the construction together, so concurrent first callers build
		// only one scanned instance.
		synchronized (lock) {
			if (reflections == null) {
				reflections = new Reflections();
			}
		}

		return reflections;
	}

	public static final Reflections getLatamReflections() {
		// No caching here, so every call pays for a full classpath scan.
		return new Reflections();
	}

	/*
	 * Collects the code source locations of the protection domains held by the
	 * given class loader, read through its private "domains" field.
	 */
	private static Collection<URL> forDomain(ClassLoader classLoader) {
		Collection<URL> result = new ArrayList<URL>();
		try {
			// Reads ClassLoader's private domains field reflectively; if the field is missing or
			// inaccessible, the catch below logs the error and the method returns an empty or
			// partial list.
			Field field = ClassLoader.class.getDeclaredField("domains");
			field.setAccessible(true);
			@SuppressWarnings("unchecked")
			Collection<ProtectionDomain> domains = (Collection<ProtectionDomain>) field.get(classLoader);
			for (Iterator<ProtectionDomain> itpd = domains.iterator(); itpd.hasNext();) {
				ProtectionDomain domain = itpd.next();
				// Domains with no code source add nothing.
				if (domain.getCodeSource() != null) {
					result.add(domain.getCodeSource().getLocation());
					if (logger.isDebugEnabled()) {
						logger.debug("Adding ProtectionDomain code source URL: " + domain.getCodeSource().getLocation().getFile());
					}
				}
			}
		} catch (java.lang.NoSuchFieldException | java.lang.SecurityException | java.lang.IllegalArgumentException | java.lang.IllegalAccessException e) {
			// Errors are logged, not thrown, so building the configuration goes on without these
			// URLs.
			logger.error(e.getMessage(), e);
		}

		return result;
	}
}
