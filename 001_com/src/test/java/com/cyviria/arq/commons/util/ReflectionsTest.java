/*
 * Builds a jar holding one MBean-annotated class and checks that ReflectionsUtil's scan finds it
 * when the context class loader sees the jar only through resource URLs, not as a URLClassLoader.
 * The class is compiled at run time, put in the jar and defined from its bytes; the loader is
 * restored afterwards.
 */
package com.cyviria.arq.commons.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

import com.cyviria.arq.commons.mbeans.annotations.MBean;

public class ReflectionsTest {

	@Test
	public void classesInsideAJarOnTheClassPathAreFound() throws Exception {
		File dir = Files.createTempDirectory("scan").toFile();
		File source = new File(dir, "com/cyviria/injar/InJar.java");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), "package com.cyviria.injar; @com.cyviria.arq.commons.mbeans.annotations.MBean public class InJar {}".getBytes("UTF-8"));
		// Compiled against the test class path so the MBean annotation resolves; 0 means success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), source.getPath()));
		File jar = new File(dir, "injar.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// Directory entries let lookups of package paths such as com/cyviria/ return jar:
			// URLs.
			for (String entry : new String[] { "com/", "com/cyviria/", "com/cyviria/injar/" }) {
				out.putNextEntry(new JarEntry(entry));
			}
			out.putNextEntry(new JarEntry("com/cyviria/injar/InJar.class"));
			out.write(Files.readAllBytes(new File(dir, "com/cyviria/injar/InJar.class").toPath()));
		}

		// Like the JDK's application class loader and the server's, the loader is no URLClassLoader:
		// the jar is only seen through its jar: resource URLs.
		final byte[] classBytes = Files.readAllBytes(new File(dir, "com/cyviria/injar/InJar.class").toPath());
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		// A null parent limits this loader to the jar alone; it is used only to list resources.
		try (final URLClassLoader jarLoader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null)) {
			ClassLoader loader = new ClassLoader(previous) {
				@Override
				protected Class<?> findClass(String name) throws ClassNotFoundException {
					// Other names reach here only after the parent, the previous context loader,
					// failed to load them.
					if (!name.equals("com.cyviria.injar.InJar")) {
						throw new ClassNotFoundException(name);
					}
					return defineClass(name, classBytes, 0, classBytes.length);
				}

				@Override
				protected Enumeration<URL> findResources(String name) throws IOException {
					// Resources come from the jar as jar: URLs.
					return jarLoader.findResources(name);
				}
			};
			Thread.currentThread().setContextClassLoader(loader);
			Set<Class<?>> found = ReflectionsUtil.getLatamReflections().getTypesAnnotatedWith(MBean.class);
			String[] names = new String[found.size()];
			int i = 0;
			for (Class<?> type : found) {
				names[i++] = type.getName();
			}
			assertEquals(true, Arrays.asList(names).contains("com.cyviria.injar.InJar"));
		} finally {
			// Restored whatever the outcome, so other tests keep the normal loader.
			Thread.currentThread().setContextClassLoader(previous);
		}
	}
}
