/*
 * Computes set differences between two snapshots keyed by string. Insertions are current keys
 * absent from previous, deletions are the reverse, and updates are shared keys whose record
 * differs in league, host, guest or start time. Every method copies its input maps into fresh
 * HashMaps before mutating key sets, so the caller's maps stay unchanged. Two further helpers key
 * records by original event id, sorted or as a plain id list.
 */
package almerix.lib.namefeed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameFeedDeltaHelper {

    Logger log = LoggerFactory.getLogger(getClass());

    public Collection<NameRecord> findInsertedMatch(Map<String, NameRecord> current, Map<String, NameRecord> previous) {
        return setSubtract(current, previous);
    }

    public Collection<NameRecord> findDeletedMatch(Map<String, NameRecord> current, Map<String, NameRecord> previous) {
        return setSubtract(previous, current);
    }

    /**
     * Shared keys are found first. Each surviving record is then compared with the previous record
     * fetched by its original event id, not by its map key; if no record is found, the entry is
     * skipped.
     */
    public Collection<NameRecord> findUpdatedMatch(Map<String, NameRecord> current, Map<String, NameRecord> previous) {
        // Empty current means no shared keys, so an empty list is returned at once.
        if (current.size() == 0)
            return new ArrayList<>();

        Map<String, NameRecord> currentMap = new HashMap<>();
        current.entrySet().stream().forEach(entry -> currentMap.put(entry.getKey(), entry.getValue()));
        Map<String, NameRecord> previousMap = new HashMap<>();
        previous.entrySet().stream().forEach(entry -> previousMap.put(entry.getKey(), entry.getValue()));

        // retainAll on the keySet view drops entries from currentMap itself, leaving only keys
        // present in both snapshots.
        currentMap.keySet().retainAll(previousMap.keySet());

        return currentMap.values().stream()
                .filter(currResult -> {
                    NameRecord prevResult = previous.get(currResult.getOriginalEventId());
                    // Start time is compared with != while the text fields use equals.
                    return prevResult != null && ( !currResult.getLeague().equals(prevResult.getLeague()) ||
                            !currResult.getHost().equals(prevResult.getHost()) ||
                            !currResult.getGuest().equals(prevResult.getGuest()) || currResult.getStartTime() != prevResult.getStartTime());
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns records of lhs whose keys are absent from rhs; e.g. lhs {a,b,c}, rhs {b} yields the
     * records for a and c, in HashMap order.
     */
    Collection<NameRecord> setSubtract(Map<String, NameRecord> lhs, Map<String, NameRecord> rhs) {
        Map<String, NameRecord> left = new HashMap<>();
        lhs.entrySet().stream().forEach(entry -> left.put(entry.getKey(), entry.getValue()));

        Map<String, NameRecord> right = new HashMap<>();
        rhs.entrySet().stream().forEach(entry -> right.put(entry.getKey(), entry.getValue()));

        // removeAll on the key view removes the matching entries from the local copy only.
        left.keySet().removeAll(right.keySet());
        return left.values();
    }

    /**
     * Sort a set of name based on name id.
     */
    Map<String, NameRecord> sortById(Set<NameRecord> names) {
        // TreeMap orders by the id string's natural order; two records with the same id keep
        // whichever is iterated last.
        Map<String, NameRecord> result = new TreeMap<>();
        names.forEach(name -> {
            String key = name.getOriginalEventId();
            result.put(key, name);
        });
        return result;
    }


    /**
     * Ids follow the set's iteration order, and repeats appear if records share an id.
     */
    Collection<String> asIds(Set<NameRecord> names) {
        Collection<String> ids = new ArrayList<>();
        names.stream().forEach(name -> ids.add(name.getOriginalEventId()));
        return ids;
    }

}
