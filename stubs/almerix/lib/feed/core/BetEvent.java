// Stand-in for the maker's feed core library (not served by any registry).
package almerix.lib.feed.core;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import almerix.lib.feed.api.EventState;
import almerix.lib.feed.api.IBetEvent;

/**
 * An event of a match with its state and its odds records by id.
 */
public class BetEvent implements IBetEvent, Serializable {
    final String matchId;
    final String id;
    final EventState eventState;
    final Map<String, BetRecord> records = new LinkedHashMap<>();

    public BetEvent(String matchId, String id, EventState eventState) {
        this.matchId = matchId;
        this.id = id;
        this.eventState = eventState;
    }

    @Override
    public String matchId() {
        return matchId;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public EventState eventState() {
        return eventState;
    }

    @Override
    public Collection<BetRecord> records() {
        return records.values();
    }

    public BetEvent putRecord(BetRecord record) {
        records.put(record.id(), record);
        return this;
    }

    public void removeRecord(String recordId) {
        records.remove(recordId);
    }
}
