/*
 * Drives SportsFeedInProcessor directly, with a Recorder registered on the endpoint group manager
 * to catch what it passes on. verifyTTL is given explicit times relative to the test's start, so
 * no waiting is needed. A partition refreshed at the start survives two minutes but is dropped,
 * with a reset, once three minutes pass. An admin refresh for it then announces its restore before
 * being passed on itself.
 */
package almerix.lib.sports.receive;

import static almerix.lib.sports.SportsTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.sports.SportsTestSupport.Recorder;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.dispatch.EndPointGroupManager;

class SportsFeedInProcessorTest {

    @Test
    void partitionWithoutRefreshForThreeMinutesIsDroppedAndItsReturnAnnounced() {
        EndPointGroupManager epgm = new EndPointGroupManager();
        StreamCommandProcessor scp = new StreamCommandProcessor(GRP, epgm);
        SportsFeedInProcessor processor = new SportsFeedInProcessor(GRP, scp, epgm);
        Recorder recorder = new Recorder();
        epgm.registerEPD(recorder, null);
        long start = System.currentTimeMillis();

        // As received: the payload's class did not travel, the message's did.
        processor.process(new MessageWrapper(new DeltaOutgoing(null, snapshot(match(SOCCER, "m1", 1.5))), GRP.DATA_INSERT_MATCH));
        // Two minutes after the insert the match is still held.
        processor.verifyTTL(start + 2 * 60 * 1000);
        assertEquals(1, scp.getFSRepo(StreamCommandProcessor.MEMORY_AGGREGATED_STREAM).getSnapshot().matches().size());

        // Three minutes and a second later the partition is dropped, leaving the aggregated
        // snapshot empty and sending DATA_RESET.
        processor.verifyTTL(start + 3 * 60 * 1000 + 1000);
        assertTrue(scp.getFSRepo(StreamCommandProcessor.MEMORY_AGGREGATED_STREAM).getSnapshot().matches().isEmpty());

        // The refresh names SOCCER again with no matches.
        processor.process(new MessageWrapper(new DeltaOutgoing(null, new IndexedSnapshot(List.of(SOCCER), List.of())), GRP.ADMIN_REFRESH));
        // In order: the original insert, the reset from expiry, the restore announcement, and the
        // refresh itself.
        assertEquals(List.of("DATA_INSERT_MATCH [SOCCER_bookA_HANDICAP] m1/e1/r1:1.5", "DATA_RESET [SOCCER_bookA_HANDICAP] ",
                "TTL_RESTORE_START [SOCCER_bookA_HANDICAP] ", "ADMIN_REFRESH [SOCCER_bookA_HANDICAP] "), recorder.got);
    }
}
