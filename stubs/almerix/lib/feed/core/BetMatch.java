// Stand-in for the maker's feed core library (not served by any registry).
package almerix.lib.feed.core;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;

/**
 * A match of one partition with its events by id.
 */
public class BetMatch implements IBetMatch, Serializable {
    final String id;
    final PartitionKey partitionKey;
    final Map<String, BetEvent> events = new LinkedHashMap<>();

    public BetMatch(String id, PartitionKey partitionKey) {
        this.id = id;
        this.partitionKey = partitionKey;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public PartitionKey partitionKey() {
        return partitionKey;
    }

    @Override
    public Collection<BetEvent> events() {
        return events.values();
    }

    public BetEvent event(String eventId) {
        return events.get(eventId);
    }

    public BetMatch putEvent(BetEvent event) {
        events.put(event.id(), event);
        return this;
    }

    public void removeEvent(String eventId) {
        events.remove(eventId);
    }
}
