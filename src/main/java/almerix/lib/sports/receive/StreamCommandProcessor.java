package almerix.lib.sports.receive;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import almerix.lib.sports.core.FSRepo;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.dispatch.IEndPointGroupManager;

/**
 * Applies deltas to the MEMORY_AGGREGATED_STREAM repo and dispatches them, under this object's
 * lock: whoever holds it may take a snapshot and register a dispatcher without missing a delta.
 */
@Singleton
public class StreamCommandProcessor {
    public static final String MEMORY_AGGREGATED_STREAM = "MEMORY_AGGREGATED_STREAM";
    final Map<String, FSRepo> repos = new ConcurrentHashMap<>();
    final SportsFeedMessageGroup grp;
    final IEndPointGroupManager epgm;

    @Inject
    public StreamCommandProcessor(SportsFeedMessageGroup grp, IEndPointGroupManager epgm) {
        this.grp = grp;
        this.epgm = epgm;
    }

    public FSRepo getFSRepo(String name) {
        return repos.computeIfAbsent(name, k -> new FSRepo(grp));
    }

    public synchronized void process(DeltaOutgoing delta) {
        getFSRepo(MEMORY_AGGREGATED_STREAM).apply(delta);
        epgm.dispatch(delta);
    }
}
