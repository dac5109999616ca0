// Stand-in for the maker's feed API library (not served by any registry).
package almerix.lib.feed.api;

import java.io.Serializable;
import java.util.List;

/**
 * How far an event has run, and the stats of its host (first) and guest (second).
 */
public class EventState implements Serializable {
    final long duration;
    final List<TeamStats> stats;

    public EventState(long duration, List<TeamStats> stats) {
        this.duration = duration;
        this.stats = stats;
    }

    public long duration() {
        return duration;
    }

    public List<TeamStats> stats() {
        return stats;
    }
}
