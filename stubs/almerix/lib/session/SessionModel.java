// Stand-in for the maker's session store library (not served by any registry).
package almerix.lib.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import almerix.lib.session.datastructure.AccessorSpecification;

/**
 * An in-process store: one accessor, with its own keys, per specification.
 */
public class SessionModel {
    final Map<AccessorSpecification, AsyncSessionAccessor> accessors = new ConcurrentHashMap<>();

    public AsyncSessionAccessor getAsyncSessionAccessor(AccessorSpecification spec) {
        return accessors.computeIfAbsent(spec, k -> new AsyncSessionAccessor());
    }
}
