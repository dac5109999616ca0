// Stand-in for the maker's data model library (not served by any registry).
package almerix.model.filter;

import java.util.Collection;
import java.util.stream.Collectors;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.ISnapshot;
import almerix.model.IDataFilter;

/**
 * The matches of the partitions a filter includes.
 */
public class FilterableSnapshot<M extends IBetMatch> implements ISnapshot<M> {
    final Collection<M> matches;

    public FilterableSnapshot(Collection<M> matches, IDataFilter filter) {
        this.matches = matches.stream().filter(match -> filter.includes(match.partitionKey())).collect(Collectors.toList());
    }

    @Override
    public Collection<M> matches() {
        return matches;
    }
}
