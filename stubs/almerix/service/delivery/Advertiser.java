// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.service.delivery;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import almerix.lib.delivery.module.subscriber.StreamId;

/**
 * The streams a server offers, each with its level; consumers get only advertised streams.
 */
@Singleton
public class Advertiser {
    final Map<StreamId, Integer> levels = new ConcurrentHashMap<>();

    public void advertise(byte group, String stream, int level) {
        levels.put(new StreamId(group, stream), level);
    }

    public void remove(byte group, String stream) {
        levels.remove(new StreamId(group, stream));
    }

    public boolean isAdvertised(byte group, String stream) {
        return levels.containsKey(new StreamId(group, stream));
    }
}
