package org.reflections.vfs;

import java.net.URL;

/**
 * Excludes .rar files from scanning: a matching URL results in an empty directory...
 */
public class RarFileExcluderUrlType implements Vfs.UrlType {

    @Override
    public Vfs.Dir createDir(final URL url) throws Exception {
        return new EmptyVfsDir(url.getPath());
    }

    @Override
    public boolean matches(final URL url) throws Exception {
        // getFile includes any query string, so text after .rar prevents a match.
        return url.getFile().endsWith(".rar");
    }
}
