/*
 * Holds a set of name records tagged with a source, sport type and odd type, and converts between
 * those three fields and an underscore-joined stream name. The stream-name constructor parses the
 * name through getSourceSportType, and getStreamName builds a name back by prefixing "NF".
 * Equality and hashing use only the records and the source, so two sets that differ only in sport
 * type or odd type compare equal.
 */
package almerix.lib.namefeed.datastructure;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.SportType;
import almerix.lib.namefeed.NameRecord;
import almerix.lib.namefeed.SourceSportType;

public class NameFeedSet
{
    public static final String STREAM_SEPARATOR = "_";

    final Set<NameRecord> nameFeedRecord;

    final String source;

    final SportType sportType;

    final OddType oddType;

    public NameFeedSet(String streamName, Collection<NameRecord> results)
    {
        // The stream name is parsed once for each field, and a malformed name throws before any
        // field is set.
        this(getSourceSportType(streamName).getSource(), getSourceSportType(streamName).getSportType(), getSourceSportType(streamName).getOddType(), results);
    }

    public NameFeedSet(String source, SportType sportType, OddType oddType, Collection<NameRecord> results)
    {
        this.source = source;
        this.sportType = sportType;
        this.oddType = oddType;
        // Copying into a HashSet drops records that are equal to one another, and later changes to
        // the passed collection do not reach this set.
        nameFeedRecord = new HashSet<NameRecord>(results);
    }

    public static String getStreamName(String stream)
    {
        // For a stream "S" the result is "NF_S".
        return "NF" + STREAM_SEPARATOR + stream;
    }

    public static SourceSportType getSourceSportType(String streamName)
    {
        // Expects at least four underscore-separated parts: the prefix (ignored), the sport type,
        // the source and the odd type, in the order the instance getStreamName writes them. A name
        // with fewer parts throws ArrayIndexOutOfBoundsException. A source that itself contains an
        // underscore shifts the later parts.
        String[] parts = streamName.split(STREAM_SEPARATOR);
        SportType sportType = SportType.valueOf(parts[1]);
        OddType oddType = OddType.valueOf(parts[3]);
        String sportbook = parts[2];
        return new SourceSportType(sportbook, sportType, oddType);
    }

    public Set<NameRecord> getNameFeedRecords()
    {
        // Returns the internal set itself, so changes made by callers alter this object and its
        // hash code.
        return nameFeedRecord;
    }

    public String getSource()
    {
        return source;
    }

    public SportType getSportType()
    {
        return sportType;
    }

    public OddType getOddType()
    {
        return oddType;
    }

    public String getStreamName()
    {
        // Joins the sport type, source and odd type in the order getSourceSportType reads them
        // back.
        return getStreamName(getSportType() + STREAM_SEPARATOR + getSource() + STREAM_SEPARATOR + getOddType());
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Sport type and odd type are left out of the hash, matching equals.
        result = prime * result + ((nameFeedRecord == null) ? 0 : nameFeedRecord.hashCode());
        result = prime * result + ((source == null) ? 0 : source.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        NameFeedSet other = (NameFeedSet) obj;
        if (nameFeedRecord == null)
        {
            if (other.nameFeedRecord != null)
            {
                return false;
            }
        }
        else if (!nameFeedRecord.equals(other.nameFeedRecord))
        {
            return false;
        }
        if (source == null)
        {
            if (other.source != null)
            {
                return false;
            }
        }
        else if (!source.equals(other.source))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "ResultSet [source=" + source + ", results=" + nameFeedRecord + "]";
    }

}
