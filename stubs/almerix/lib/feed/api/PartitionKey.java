// Stand-in for the maker's feed API library (not served by any registry).
package almerix.lib.feed.api;

import java.io.Serializable;
import java.util.Objects;

/**
 * One partition of the feed: a sport, a source and an odd type.
 */
public class PartitionKey implements Serializable {
    final SportType sportType;
    final String source;
    final OddType oddType;

    public PartitionKey(SportType sportType, String source, OddType oddType) {
        this.sportType = sportType;
        this.source = source;
        this.oddType = oddType;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PartitionKey && toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(sportType, source, oddType);
    }

    /**
     * SPORT_source_ODD, e.g. SOCCER_bookA_HANDICAP.
     */
    @Override
    public String toString() {
        return sportType + "_" + source + "_" + oddType;
    }
}
