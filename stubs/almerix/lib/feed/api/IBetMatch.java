// Stand-in for the maker's feed API library (not served by any registry).
package almerix.lib.feed.api;

import java.util.Collection;

/**
 * A match as one partition of the feed holds it.
 */
public interface IBetMatch {
    String id();

    PartitionKey partitionKey();

    Collection<? extends IBetEvent> events();
}
