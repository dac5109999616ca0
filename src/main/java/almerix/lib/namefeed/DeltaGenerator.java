/*
 * Computes the change between a stream's previous and current name-record snapshots and packages
 * it for sending. The three differences (inserted, updated, deleted) come from the shared
 * NameFeedDeltaHelper. Inserted and updated records are merged into one full-message list, deleted
 * records are kept apart, and each is logged at debug level.
 */
package almerix.lib.namefeed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeltaGenerator {
    final NameFeedDeltaHelper deltaHelper = new NameFeedDeltaHelper();
    Logger log = LoggerFactory.getLogger(getClass());

    public DeltaGenerator() {
    }

    /**
     * The stream argument plays no part in the result. Inserted records precede updated ones in
     * the full list; e.g. prev {A,B}, curr {B',C} with B' changed gives full [C, B'] and deletions
     * [A].
     */
    public DeltaMessages generateDelta(String stream, Map<String, NameRecord> prev, Map<String, NameRecord> curr) {
        //Generate delta based on previous snapshot
        Collection<NameRecord> insertedMatches = deltaHelper.findInsertedMatch(curr, prev);
        Collection<NameRecord> updatedMatches = deltaHelper.findUpdatedMatch(curr, prev);
        Collection<NameRecord> deletedMatches = deltaHelper.findDeletedMatch(curr, prev);
        Collection<NameRecord> fullMessage = new ArrayList<>();

        if (!insertedMatches.isEmpty()) {
            fullMessage.addAll(insertedMatches);
           insertedMatches.stream().forEach(match -> log.debug("[INSERT MATCH] {}_{}_{}_{}",match.getOriginalEventId(), match.getLeague(), match.getHost(), match.getGuest()));
        }
        if (!updatedMatches.isEmpty()) {
            fullMessage.addAll(updatedMatches);
            updatedMatches.stream().forEach(match -> log.debug("[Update MATCH] {}_{}_{}_{}",match.getOriginalEventId(), match.getLeague(), match.getHost(), match.getGuest()));
        }
        // Deletions are returned even when empty; callers check emptiness before sending.
        deletedMatches.stream().forEach(match -> log.debug("[Delete MATCH] {}_{}_{}_{}",match.getOriginalEventId(), match.getLeague(), match.getHost(), match.getGuest()));

        return new DeltaMessages(fullMessage, deletedMatches);
    }
}
