// Stand-in for the maker's feed core library (not served by any registry).
package almerix.lib.feed.core;

import java.util.Collection;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.ISnapshot;

public class Snapshot<M extends IBetMatch> implements ISnapshot<M> {
    final Collection<M> matches;

    public Snapshot(Collection<M> matches) {
        this.matches = matches;
    }

    @Override
    public Collection<M> matches() {
        return matches;
    }
}
