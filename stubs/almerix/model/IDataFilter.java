// Stand-in for the maker's data model library (not served by any registry).
package almerix.model;

import almerix.lib.feed.api.PartitionKey;

/**
 * Narrows the feed to the partitions it includes.
 */
public interface IDataFilter {
    /**
     * True for a filter that changes while it is in use and tells its listeners.
     */
    boolean isRunnable();

    boolean includes(PartitionKey partition);
}
