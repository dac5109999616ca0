// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.service.delivery;

import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.module.subscriber.StreamId;

/**
 * Which endpoints consume which streams.
 */
@Singleton
public class StreamRegistry {
    final Map<StreamId, Set<IEndPoint>> consumers = new ConcurrentHashMap<>();

    /**
     * A copy, empty for a stream nobody consumes.
     */
    public Set<IEndPoint> getConsumingEndPoints(byte group, String stream) {
        return new HashSet<>(consumers.getOrDefault(new StreamId(group, stream), Set.of()));
    }

    void add(StreamId stream, IEndPoint ep) {
        consumers.computeIfAbsent(stream, k -> ConcurrentHashMap.newKeySet()).add(ep);
    }

    void remove(IEndPoint ep) {
        consumers.values().forEach(eps -> eps.remove(ep));
    }
}
