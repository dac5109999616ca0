/*
 * Carries the names of one event as nine plain fields with getters and setters. The superclass
 * adds no state. The name feed example fills one record per parsed item, taking source, sport and
 * odd type from the partition key. equals, hashCode and toString all cover the same nine fields,
 * so two records are equal only when every field, epoch included, matches.
 */
package almerix.lib.namefeed;

import java.util.Objects;

import almerix.lib.feed.api.SportType;

/**
 * Names of one event from one source, keyed in the feed by its original event id.
 */
public class NameRecord extends Record {

    /**
     * The example sets this from the partition key, not from the record text.
     */
    private String source;
    private String originalEventId;
    private String league;
    private String host;
    private String guest;
    private long startTime;
    /**
     * The example sets this to the local clock when the record is built. Because it is part of
     * equality, otherwise identical records from different moments differ.
     */
    private long epoch;
    private NameOddType oddType;
    private SportType sportType;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getOriginalEventId() {
        return originalEventId;
    }

    public void setOriginalEventId(String originalEventId) {
        this.originalEventId = originalEventId;
    }

    public String getLeague() {
        return league;
    }

    public void setLeague(String league) {
        this.league = league;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getGuest() {
        return guest;
    }

    public void setGuest(String guest) {
        this.guest = guest;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEpoch() {
        return epoch;
    }

    public void setEpoch(long epoch) {
        this.epoch = epoch;
    }

    public NameOddType getOddType() {
        return oddType;
    }

    public void setOddType(NameOddType oddType) {
        this.oddType = oddType;
    }

    public SportType getSportType() {
        return sportType;
    }

    public void setSportType(SportType sportType) {
        this.sportType = sportType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // instanceof also returns false for null, so no separate null check is needed.
        if (!(obj instanceof NameRecord))
            return false;
        NameRecord other = (NameRecord) obj;
        // Enums compare with == since each constant is a single instance. Objects.equals counts
        // two null strings as equal.
        return startTime == other.startTime && epoch == other.epoch && Objects.equals(source, other.source)
                && Objects.equals(originalEventId, other.originalEventId) && Objects.equals(league, other.league)
                && Objects.equals(host, other.host) && Objects.equals(guest, other.guest)
                && oddType == other.oddType && sportType == other.sportType;
    }

    @Override
    public int hashCode() {
        // This hashes exactly the fields equals compares, so equal records have equal hash codes,
        // as hash-based collections require.
        return Objects.hash(source, originalEventId, league, host, guest, startTime, epoch, oddType, sportType);
    }

    @Override
    public String toString() {
        return "NameRecord [source=" + source + ", originalEventId=" + originalEventId + ", league=" + league
                + ", host=" + host + ", guest=" + guest + ", startTime=" + startTime + ", epoch=" + epoch
                + ", oddType=" + oddType + ", sportType=" + sportType + "]";
    }
}
