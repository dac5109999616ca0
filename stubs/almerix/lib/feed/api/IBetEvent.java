// Stand-in for the maker's feed API library (not served by any registry).
package almerix.lib.feed.api;

import java.util.Collection;

public interface IBetEvent {
    String matchId();

    String id();

    EventState eventState();

    Collection<? extends IBetRecord> records();
}
