package org.reflections.vfs;

import java.io.File;
import java.net.URL;

/**
 * Handle URLs to non existent files: result is a matching empty directory...
 */

public class EmptyJarUrlType implements Vfs.UrlType {

    @Override
    public Vfs.Dir createDir(final URL url) throws Exception {
        return new EmptyVfsDir(url.getPath());
    }

    @Override
    public boolean matches(final URL url) throws Exception {
        // Only paths missing from disk match, so existing files fall through to other types.
        if (url.getProtocol().startsWith("file")) {
            return !new File(url.getPath()).exists();
        }
        return false;
    }
}
