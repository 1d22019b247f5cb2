package org.reflections.vfs;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DEBUG Utility to detect Jar correct reading.
 * Logs every URL it is asked about and matches none of them.
*/
public class LoggerUrlType implements Vfs.UrlType {

    @Override
    public Vfs.Dir createDir(final URL url) throws Exception {
        return new EmptyVfsDir(url.getPath());
    }

    @Override
    public boolean matches(final URL url) throws Exception {
        Logger logger = LoggerFactory.getLogger("log4j.category.org.reflections");
        // Both branches return false, so this type only logs and never claims a URL.
        if (logger.isDebugEnabled()) {
            logger.debug(" *** (matches) url: " + url);
            return false;
        }
        return false;
    }
}
