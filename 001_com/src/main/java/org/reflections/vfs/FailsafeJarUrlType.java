package org.reflections.vfs;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle jar URLs; URLs to non existent files result in an empty directory...
 */
public class FailsafeJarUrlType implements Vfs.UrlType {

  private static final Logger logger = LoggerFactory.getLogger(FailsafeJarUrlType.class);

  @Override
  public boolean matches(final URL url) {
    String protocol = url.getProtocol();
    if (!("jar".equals(protocol) || "zip".equals(protocol))) {
      return false;
    }
    // Only URLs with a .jar entry separator match, even for jar or zip protocols.
    return url.toExternalForm().contains(".jar!");
  }

  @Override
  public Vfs.Dir createDir(final URL url) throws IOException {

    String fileName = url.getPath();

    //handle url's like file:/app/lib/blueprint/myapp.jar!/not_Exists
    final int index = fileName.indexOf('!');
    // With no '!' the whole path is kept.
    if (index > 0) {
      fileName = fileName.substring(0, index);
    }
    // The path of a jar: URL is a file: URL; the file is its path.
    if (fileName.startsWith("file:")) {
      fileName = fileName.substring("file:".length());
    }

    final File urlFile = new File(fileName);
    // A missing archive gives an empty directory and a warning instead of an exception, so
    // scanning goes on.
    if (!urlFile.exists()) {
      logger.warn("File " + fileName + " doesn't exist to scan.");
      return new EmptyVfsDir(fileName);
    } else if (urlFile.isDirectory()) {
      return new SystemDir(urlFile);
    } else {
      // May throw IOException for an unreadable archive; the ZipDir holds the open JarFile.
      final JarFile jarFile = new JarFile(fileName);
      return new ZipDir(jarFile);
    }
  }
}
