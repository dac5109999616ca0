/*
 * lastRefresh and expired are shared between process, called for each incoming message, and
 * verifyTTL, which runs on the executor passed to startTTLVerification; both are concurrent
 * collections for that reason. A stale partition moves from lastRefresh to expired and goes back
 * into lastRefresh with its next non-reset delta. A DATA_RESET stops tracking a partition without
 * marking it expired.
 */
package almerix.lib.sports.receive;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.core.TTLOutgoing;
import almerix.lib.sports.core.TTLType;
import almerix.lib.sports.datastructure.DataMessageWrapper;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.OutgoingImpl;
import almerix.lib.sports.dispatch.IEndPointGroupManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A subscriber's processor for the sports feed group. Deltas go through the stream command
 * processor into the repo and out to the dispatchers; other messages go to the dispatchers alone.
 * A partition with no ADMIN_REFRESH for three minutes is dropped; when it comes back that is
 * announced with TTL_RESTORE_START.
 */
@Singleton
public class SportsFeedInProcessor implements IMessageGroupProcessor {
    private static Logger log = LoggerFactory.getLogger(SportsFeedInProcessor.class);
    /**
     * 180000 ms; a partition is stale only when strictly more than this has passed, so exactly
     * 180000 ms still counts as fresh.
     */
    static final long EXPIRY_MS = 3 * 60 * 1000;
    final SportsFeedMessageGroup grp;
    final StreamCommandProcessor scp;
    final IEndPointGroupManager epgm;
    /**
     * Millisecond time of each partition's last ADMIN_REFRESH, or of the first delta seen since
     * tracking began.
     */
    final Map<PartitionKey, Long> lastRefresh = new ConcurrentHashMap<>();
    /**
     * Partitions dropped by verifyTTL and not seen since; being in this set is what triggers
     * TTL_RESTORE_START.
     */
    final Set<PartitionKey> expired = ConcurrentHashMap.newKeySet();

    @Inject
    public SportsFeedInProcessor(SportsFeedMessageGroup grp, StreamCommandProcessor scp, IEndPointGroupManager epgm) {
        this.grp = grp;
        this.scp = scp;
        this.epgm = epgm;
    }

    public void startTTLVerification(ScheduledExecutorService executor) {
        // The first check runs one minute after this call and then every minute, so a partition
        // can be dropped up to about four minutes after its last refresh.
        executor.scheduleAtFixedRate(() -> verifyTTL(System.currentTimeMillis()), 1, 1, TimeUnit.MINUTES);
    }

    void verifyTTL(long now) {
        // Example: with now = 400000, an entry at 200000 (200000 ms old) is stale, while one at
        // 230000 (170000 ms old) is kept.
        List<PartitionKey> stale = lastRefresh.entrySet().stream().filter(entry -> now - entry.getValue() > EXPIRY_MS)
                .map(Map.Entry::getKey).collect(Collectors.toList());
        if (stale.isEmpty()) {
            return;
        }
        log.info("Partitions {} not refreshed, removing them", stale);
        // Once removed from lastRefresh, a later delta for the partition finds last == null and
        // restarts its timer.
        stale.forEach(lastRefresh::remove);
        expired.addAll(stale);
        // The removal goes through the stream command processor like any delta, so the repo
        // applies it and the dispatchers get it; the snapshot carries only the keys and no
        // matches.
        scp.process(new TTLOutgoing(grp.DATA_RESET, new IndexedSnapshot(stale, List.of()), TTLType.REMOVE));
    }

    @Override
    public void process(MessageWrapper message) {
        IMessageClass<?> type = message.getMessageClass();
        Object payload = message.msg();
        // Only DeltaOutgoing payloads touch the repo and the refresh bookkeeping.
        if (!(payload instanceof DeltaOutgoing)) {
            // An indicator: its payload, if any, is taken out of the empty outgoing it arrived as.
            Object content = payload instanceof OutgoingImpl ? ((OutgoingImpl<?>) payload).msg() : payload;
            // Indicators bypass the stream command processor, so the repo never sees them.
            epgm.dispatch(new DataMessageWrapper(new OutgoingImpl<>(content, type)));
            return;
        }
        DeltaOutgoing received = (DeltaOutgoing) payload;
        Set<PartitionKey> partitions = received.delta().getPartitions();
        long now = System.currentTimeMillis();
        if (type == grp.DATA_RESET) {
            // After a reset, verifyTTL cannot drop these partitions until a later delta tracks
            // them again.
            partitions.forEach(lastRefresh::remove);
        } else {
            // expired::remove both tests and clears membership, so each dropped partition is
            // announced as restored once, before the delta that brings it back is processed.
            List<PartitionKey> restored = partitions.stream().filter(expired::remove).collect(Collectors.toList());
            if (!restored.isEmpty()) {
                scp.process(new TTLOutgoing(grp.TTL_RESTORE_START, new IndexedSnapshot(restored, List.of()), TTLType.RESTORE));
            }
            // An ADMIN_REFRESH always resets the timer, and any other delta only starts it for an
            // untracked partition. Example: with last = 1000, an update at 5000 keeps 1000, while
            // an ADMIN_REFRESH at 5000 stores 5000.
            partitions.forEach(partition -> lastRefresh.compute(partition, (k, last) -> last == null || type == grp.ADMIN_REFRESH ? now : last));
        }
        // The delta is rewrapped under the received message class, and its TTL type is kept when
        // the payload carried one.
        scp.process(received instanceof TTLOutgoing ? new TTLOutgoing(type, received.delta(), ((TTLOutgoing) received).getTtlType())
                : new DeltaOutgoing(type, received.delta()));
    }

    @Override
    public IMessageGroup messageGroup() {
        return grp;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void onRegistered(IEndPoint endPoint) {
    }

    @Override
    public void onDeregistered(IEndPoint endPoint) {
    }
}
