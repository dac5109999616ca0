// Stand-in for the maker's feed core library (not served by any registry).
package almerix.lib.feed.core;

import java.io.Serializable;

import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.OddType;

/**
 * One odds record: its rate and the source's id for that rate.
 */
public class BetRecord implements IBetRecord, Serializable {
    final String matchId;
    final String eventId;
    final String id;
    final String source;
    final OddType oddType;
    final double rate;
    final String rateId;

    public BetRecord(String matchId, String eventId, String id, String source, OddType oddType, double rate, String rateId) {
        this.matchId = matchId;
        this.eventId = eventId;
        this.id = id;
        this.source = source;
        this.oddType = oddType;
        this.rate = rate;
        this.rateId = rateId;
    }

    @Override
    public String matchId() {
        return matchId;
    }

    @Override
    public String eventId() {
        return eventId;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String source() {
        return source;
    }

    @Override
    public OddType oddType() {
        return oddType;
    }

    public double rate() {
        return rate;
    }

    public String rateId() {
        return rateId;
    }
}
