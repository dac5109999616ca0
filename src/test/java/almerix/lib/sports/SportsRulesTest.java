/*
 * Both tests build matches with the SportsTestSupport helpers and compare results as describe
 * text, one string per state, listing partitions and the match/event/record tree with rates. state
 * reads the whole repo by wrapping its snapshot in a DATA_INSERT_MATCH delta only so it can be
 * described.
 */
package almerix.lib.sports;

import static almerix.lib.sports.SportsTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.core.BetEvent;
import almerix.lib.feed.core.BetMatch;
import almerix.lib.feed.core.BetRecord;
import almerix.lib.sports.codec.FilterData;
import almerix.lib.sports.core.FSRepo;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.OutgoingImpl;
import almerix.lib.sports.dispatch.EndPointGroupManager;

/**
 * The rules the sports feed rests on: how the repo applies each delta type, and how each
 * dispatcher's filter narrows what it gets.
 */
class SportsRulesTest {

    static String state(FSRepo repo) {
        return describe(GRP.DATA_INSERT_MATCH, new DeltaOutgoing(GRP.DATA_INSERT_MATCH, repo.getSnapshot()));
    }

    static void apply(FSRepo repo, IMessageClass<?> type, IndexedSnapshot delta) {
        repo.apply(new DeltaOutgoing(type, delta));
    }

    /**
     * One match m1 holding one event with a single bookA handicap record at the given rate, the
     * shape that odd-level deltas need.
     */
    static BetMatch withRecord(String eventId, String recordId, double rate) {
        return new BetMatch("m1", SOCCER).putEvent(new BetEvent("m1", eventId, null)
                .putRecord(new BetRecord("m1", eventId, recordId, "bookA", OddType.HANDICAP, rate, "x")));
    }

    @Test
    void repoAppliesEachDeltaType() {
        FSRepo repo = new FSRepo(GRP);
        // As the expected state shows, each match(...) gives event e1 holding record r1 at the
        // given rate.
        apply(repo, GRP.DATA_INSERT_MATCH, snapshot(match(SOCCER, "m1", 1.5), match(TENNIS, "t1", 2.5)));
        apply(repo, GRP.DATA_INSERT_EVENT, snapshot(new BetMatch("m1", SOCCER).putEvent(new BetEvent("m1", "e2", null))));
        apply(repo, GRP.DATA_INSERT_ODD, snapshot(withRecord("e2", "r5", 3.0)));
        // r1's rate is updated in place, from 1.5 to 1.7.
        apply(repo, GRP.DATA_UPDATE_ODD, snapshot(withRecord("e1", "r1", 1.7)));
        assertEquals("DATA_INSERT_MATCH [SOCCER_bookA_HANDICAP, TENNIS_bookA_HANDICAP] m1/e1/r1:1.7/e2/r5:3.0,t1/e1/r1:2.5", state(repo));

        // A delete ignores the rate, so r1 goes even though the delta carries 0.
        apply(repo, GRP.DATA_DELETE_ODD, snapshot(withRecord("e1", "r1", 0)));
        apply(repo, GRP.DATA_DELETE_EVENT, snapshot(new BetMatch("m1", SOCCER).putEvent(new BetEvent("m1", "e2", null))));
        apply(repo, GRP.DATA_UPDATE_MATCH, snapshot(match(TENNIS, "t1", 9.0)));
        // DATA_UPDATE_MATCH sets t1 to 9.0, while the ADMIN_REFRESH carrying 0.1 leaves it
        // unchanged, as the next state shows.
        apply(repo, GRP.ADMIN_REFRESH, snapshot(match(TENNIS, "t1", 0.1)));
        assertEquals("DATA_INSERT_MATCH [SOCCER_bookA_HANDICAP, TENNIS_bookA_HANDICAP] m1/e1,t1/e1/r1:9.0", state(repo));

        apply(repo, GRP.DATA_DELETE_MATCH, snapshot(new BetMatch("m1", SOCCER)));
        apply(repo, GRP.DATA_DELETE_ODD, snapshot(withRecord("e1", "r1", 0)));
        // Deleting m1 leaves SOCCER listed with no matches, deleting its odd again changes
        // nothing, and the reset removes the TENNIS partition entirely.
        apply(repo, GRP.DATA_RESET, new IndexedSnapshot(List.of(TENNIS), List.of()));
        assertEquals("DATA_INSERT_MATCH [SOCCER_bookA_HANDICAP] ", state(repo));
    }

    @Test
    void eachDispatcherGetsWhatItsFilterIncludes() {
        EndPointGroupManager epgm = new EndPointGroupManager();
        Recorder soccerOnly = new Recorder();
        Recorder all = new Recorder();
        Recorder removed = new Recorder();
        FilterData soccer = new FilterData();
        soccer.setPartitions(List.of("SOCCER_bookA_HANDICAP"));
        // soccerOnly's filter lists only the soccer partition; all, registered with null, receives
        // everything.
        epgm.registerEPD(soccerOnly, soccer);
        epgm.registerEPD(all, null);
        epgm.registerEPD(removed, null);
        // A deregistered dispatcher receives nothing sent afterwards.
        epgm.deregisterEPD(removed);

        // The insert is cut per dispatcher, so soccerOnly sees only m1 under the soccer partition.
        epgm.dispatch(new DeltaOutgoing(GRP.DATA_INSERT_MATCH, snapshot(match(SOCCER, "m1", 1.5), match(TENNIS, "t1", 2.5))));
        // soccerOnly's filter excludes TENNIS, so it does not receive this reset at all.
        epgm.dispatch(new DeltaOutgoing(GRP.DATA_RESET, new IndexedSnapshot(List.of(TENNIS), List.of())));
        // Indicators such as SWITCH_FILTER_END reach every registered dispatcher, whatever its
        // filter.
        epgm.dispatch(new OutgoingImpl<>(List.of(3), GRP.SWITCH_FILTER_END));

        assertEquals(List.of("DATA_INSERT_MATCH [SOCCER_bookA_HANDICAP] m1/e1/r1:1.5", "SWITCH_FILTER_END [3]"), soccerOnly.got);
        assertEquals(List.of("DATA_INSERT_MATCH [SOCCER_bookA_HANDICAP, TENNIS_bookA_HANDICAP] m1/e1/r1:1.5,t1/e1/r1:2.5",
                "DATA_RESET [TENNIS_bookA_HANDICAP] ", "SWITCH_FILTER_END [3]"), all.got);
        assertTrue(removed.got.isEmpty());
    }
}
