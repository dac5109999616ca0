// Stand-in for the maker's configuration utility library (not served by any registry).
package almerix.utility;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * File formats JacksonConfig reads.
 */
public enum JacksonConfigFormat {
    JSON;

    ObjectMapper mapper() {
        return new ObjectMapper();
    }
}
