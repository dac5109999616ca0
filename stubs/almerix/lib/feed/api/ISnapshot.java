// Stand-in for the maker's feed API library (not served by any registry).
package almerix.lib.feed.api;

import java.util.Collection;

public interface ISnapshot<M extends IBetMatch> {
    Collection<M> matches();
}
