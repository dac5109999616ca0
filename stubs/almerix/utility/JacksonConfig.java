// Stand-in for the maker's configuration utility library (not served by any registry).
package almerix.utility;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a config bean from the file named by a system property, else from a file in the working
 * directory, else from the class path.
 */
public class JacksonConfig {
    static final Logger log = LoggerFactory.getLogger(JacksonConfig.class);

    /**
     * Returns null when no file is found or it cannot be read.
     */
    public static <T> T readConfig(String file, String sysVar, Class<T> clazz, JacksonConfigFormat format) {
        try {
            String named = System.getProperty(sysVar);
            if (named != null) {
                return format.mapper().readValue(new File(named), clazz);
            }
            File local = new File(file);
            if (local.isFile()) {
                return format.mapper().readValue(local, clazz);
            }
            URL resource = JacksonConfig.class.getClassLoader().getResource(file);
            if (resource != null) {
                return format.mapper().readValue(resource, clazz);
            }
            log.warn("No config file {} found", file);
        } catch (IOException e) {
            log.error("Cannot read config {}", file, e);
        }
        return null;
    }
}
