package almerix.lib.sports.datastructure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;

/**
 * Matches and the partitions they are indexed under; a reset or refresh names partitions alone.
 */
public class IndexedSnapshot implements Serializable {
    final Set<PartitionKey> partitions;
    final List<IBetMatch> matches;

    /**
     * The partitions of the matches are added to those given.
     */
    public IndexedSnapshot(Collection<PartitionKey> partitions, Collection<? extends IBetMatch> matches) {
        this.partitions = new LinkedHashSet<>(partitions);
        this.matches = new ArrayList<>(matches);
        matches.forEach(match -> this.partitions.add(match.partitionKey()));
    }

    public Collection<IBetMatch> matches() {
        return matches;
    }

    public Set<PartitionKey> getPartitions() {
        return partitions;
    }
}
