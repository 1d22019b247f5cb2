/*
 * Stands in for a directory that yields no files: it only keeps the path it was given and reports
 * it back.
 */
package org.reflections.vfs;

import java.util.Collections;

/**
 * An empty VFS directory, it contains no files.
*/
public class EmptyVfsDir implements Vfs.Dir {

    private final String path;

    public EmptyVfsDir(final String path) {
        this.path = path;
    }

    /**
     * Nothing is ever opened, so closing has nothing to release.
     */
    @Override
    public void close() {
    }

    @Override
    public Iterable<Vfs.File> getFiles() {
        return Collections.emptySet();
    }

    @Override
    public String getPath() {
        return path;
    }
}
