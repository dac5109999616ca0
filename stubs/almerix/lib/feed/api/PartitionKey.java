// Stand-in for the maker's feed API library (not served by any registry).
package almerix.lib.feed.api;

/**
 * One partition of the feed: a sport, a source and an odd type.
 */
public class PartitionKey {
    final SportType sportType;
    final String source;
    final OddType oddType;

    public PartitionKey(SportType sportType, String source, OddType oddType) {
        this.sportType = sportType;
        this.source = source;
        this.oddType = oddType;
    }

    /**
     * SPORT_source_ODD, e.g. SOCCER_bookA_HANDICAP.
     */
    @Override
    public String toString() {
        return sportType + "_" + source + "_" + oddType;
    }
}
