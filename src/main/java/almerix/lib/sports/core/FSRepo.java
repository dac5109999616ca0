/*
 * Keeps the feed state as partition to match id to match, in first-insert order, under the
 * instance lock. apply changes it from one typed delta. A reset drops whole partitions, and the
 * nine change types insert, replace or remove at match, event or odds-record level. Deltas are
 * deep-copied before storing, and snapshots are deep-copied before returning, so callers never
 * share objects with the state.
 */
package almerix.lib.sports.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.core.BetEvent;
import almerix.lib.feed.core.BetMatch;
import almerix.lib.feed.core.BetRecord;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The feed state: matches by id per partition. It keeps copies of what it is given and hands out
 * copies, so no delta or snapshot on its way elsewhere shares objects with it.
 */
public class FSRepo {
    private static Logger log = LoggerFactory.getLogger(FSRepo.class);
    final SportsFeedMessageGroup grp;
    /**
     * These are the nine types apply handles besides reset. Any other type leaves the state
     * unchanged.
     */
    final Set<IMessageClass<?>> changes;
    /**
     * LinkedHashMap keeps partitions and matches in first-insert order, which is the order
     * getSnapshot returns them in.
     */
    final Map<PartitionKey, Map<String, BetMatch>> partitions = new LinkedHashMap<>();

    public FSRepo(SportsFeedMessageGroup grp) {
        this.grp = grp;
        this.changes = Set.of(grp.DATA_INSERT_MATCH, grp.DATA_UPDATE_MATCH, grp.DATA_DELETE_MATCH, grp.DATA_INSERT_EVENT,
                grp.DATA_UPDATE_EVENT, grp.DATA_DELETE_EVENT, grp.DATA_INSERT_ODD, grp.DATA_UPDATE_ODD, grp.DATA_DELETE_ODD);
    }

    public synchronized IndexedSnapshot getSnapshot() {
        List<BetMatch> matches = new ArrayList<>();
        partitions.values().forEach(byId -> matches.addAll(byId.values()));
        // The snapshot is built over the live maps and copied while the lock is held. The result
        // cannot change with later deltas.
        return copy(new IndexedSnapshot(partitions.keySet(), matches));
    }

    public synchronized Set<PartitionKey> getPartitions() {
        // Returns a new set, so callers cannot change the held keys through it.
        return new LinkedHashSet<>(partitions.keySet());
    }

    /**
     * Applies a delta by its type; other types leave the state as it is.
     */
    public synchronized void apply(DeltaOutgoing out) {
        IMessageClass<?> type = out.msgType();
        if (type == grp.DATA_RESET) {
            // Removing a partition drops all its matches. Partitions not held are ignored.
            out.delta().getPartitions().forEach(partitions::remove);
            return;
        }
        if (!changes.contains(type)) {
            return;
        }
        // Copying first keeps the stored objects apart from the delta that goes on to dispatchers.
        for (IBetMatch match : copy(out.delta()).matches()) {
            // The partition's map is created when missing, whatever the change type, even if the
            // match is then not found.
            Map<String, BetMatch> byId = partitions.computeIfAbsent(match.partitionKey(), k -> new LinkedHashMap<>());
            BetMatch stored = byId.get(match.id());
            // A match insert or update replaces the whole stored match, events included. An event
            // or odds change for an unknown match stores the delta's match as it is. For example,
            // an odds update for an unknown match m creates m with just that event and record.
            if (type == grp.DATA_INSERT_MATCH || type == grp.DATA_UPDATE_MATCH || (stored == null && isUpsert(type))) {
                byId.put(match.id(), (BetMatch) match);
            } else if (stored == null) {
                log.warn("No match {} in {} for {}", match.id(), match.partitionKey(), type.id());
            } else if (type == grp.DATA_DELETE_MATCH) {
                byId.remove(match.id());
            } else {
                applyToEvents(type, stored, match);
            }
        }
    }

    void applyToEvents(IMessageClass<?> type, BetMatch stored, IBetMatch match) {
        for (IBetEvent event : match.events()) {
            BetEvent storedEvent = stored.event(event.id());
            // The same rule applies one level down. An event insert or update replaces the stored
            // event with its records, and an odds change for an unknown event stores the delta's
            // event.
            if (type == grp.DATA_INSERT_EVENT || type == grp.DATA_UPDATE_EVENT || (storedEvent == null && isUpsert(type))) {
                stored.putEvent((BetEvent) event);
            } else if (storedEvent == null) {
                log.warn("No event {} of match {} for {}", event.id(), match.id(), type.id());
            } else if (type == grp.DATA_DELETE_EVENT) {
                stored.removeEvent(event.id());
            } else {
                // For a known event, a delete of odds removes each record by id. An insert or
                // update of odds puts each record, replacing any record with the same id.
                for (IBetRecord record : event.records()) {
                    if (type == grp.DATA_DELETE_ODD) {
                        storedEvent.removeRecord(record.id());
                    } else {
                        storedEvent.putRecord((BetRecord) record);
                    }
                }
            }
        }
    }

    /**
     * Insert and update of events and odds bring the match or event they belong to along when
     * it is missing.
     */
    boolean isUpsert(IMessageClass<?> type) {
        // Deletes are left out, so deleting something missing never creates it.
        return type == grp.DATA_INSERT_EVENT || type == grp.DATA_UPDATE_EVENT || type == grp.DATA_INSERT_ODD || type == grp.DATA_UPDATE_ODD;
    }

    @SuppressWarnings("unchecked")
    static <T extends Serializable> T copy(T value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
