package org.reflections.vfs;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * to handle jar specifies as a directory.
 *
 * enables scanning of directories with the *.jar extension
 */
public class ExplodedJarUrlType implements Vfs.UrlType {

    @Override
    public boolean matches(final URL url) {
        final File urlFile = new File(url.getPath());

        // enables scanning of directories w/ the .jar extension...
        if (urlFile.getName().endsWith(".jar") && urlFile.isDirectory()) {
            return true;
        }
        return false;
    }

    @Override
    public Vfs.Dir createDir(final URL url) throws IOException {
        final File urlFile = new File(url.getPath());
        // Read as a plain directory tree because the archive is already unpacked.
        return new SystemDir(urlFile);
    }
}
