package almerix.lib.sports.dispatch.network;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named loggers, such as one per user and connection.
 */
public class LogUtil {
    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }
}
