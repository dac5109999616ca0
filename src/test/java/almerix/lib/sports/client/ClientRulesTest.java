/*
 * Unit tests of client parts that run without a network. The first checks that MemoryDispatcher
 * turns each delta message type into its handler callback, but only for matches of the configured
 * class, and which filter-switch messages reach the handler. The second checks that a FeedView
 * built from a template over an in-memory stream shows the matches of whatever filter its
 * RunnableFilter asks for. recorder() supplies a handler as a dynamic proxy that logs each call as
 * text.
 */
package almerix.lib.sports.client;

import static almerix.lib.sports.SportsTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.core.BetMatch;
import almerix.lib.sports.datastructure.DataMessageWrapper;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.OutgoingImpl;
import almerix.lib.sports.dispatch.EndPointGroupManager;
import almerix.lib.sports.receive.StreamCommandProcessor;
import almerix.model.filter.RunnableFilter;

class ClientRulesTest {

    /**
     * A BetMatch subclass with id "o1" in the SOCCER partition, used as the only match class the
     * dispatcher passes on.
     */
    static class OtherMatch extends BetMatch {
        OtherMatch() {
            super("o1", SOCCER);
        }
    }

    /**
     * A handler that writes down each callback with the id (or partitions, or request id) it got.
     */
    static InternalDeltaEventHandler<?, ?, ?> recorder(List<String> calls) {
        // Every call is logged as the method name plus its first argument: the id for a match,
        // event or record, otherwise the argument's own string, such as a partition list or
        // request id list. Returning null suits void callbacks; every callback is assumed to take
        // at least one argument.
        return (InternalDeltaEventHandler<?, ?, ?>) Proxy.newProxyInstance(ClientRulesTest.class.getClassLoader(),
                new Class<?>[] { InternalDeltaEventHandler.class }, (proxy, method, args) -> {
                    Object arg = args[0];
                    calls.add(method.getName() + " " + (arg instanceof IBetMatch ? ((IBetMatch) arg).id()
                            : arg instanceof IBetEvent ? ((IBetEvent) arg).id() : arg instanceof IBetRecord ? ((IBetRecord) arg).id() : arg));
                    return null;
                });
    }

    @Test
    void memoryDispatcherCallsTheHandlerPerDeltaTypeForTheMatchesOfItsClass() {
        List<String> calls = new ArrayList<>();
        MemoryDispatcher<OtherMatch> dispatcher = new MemoryDispatcher<>(GRP, null, recorder(calls));
        // Matches of other classes are skipped, so the plain "m1" in the delta produces no call
        // and the log holds only o1 and its e1 and r1.
        dispatcher.setMatchClass(OtherMatch.class);
        // o1 takes the e1 event, and with it record r1, from a freshly built match "o1".
        IndexedSnapshot delta = snapshot(match(SOCCER, "m1", 1.5), new OtherMatch().putEvent(match(SOCCER, "o1", 1.5).event("e1")));
        for (IMessageClass<?> type : List.of(GRP.DATA_INSERT_MATCH, GRP.DATA_UPDATE_MATCH, GRP.DATA_DELETE_MATCH, GRP.DATA_INSERT_EVENT,
                GRP.DATA_UPDATE_EVENT, GRP.DATA_DELETE_EVENT, GRP.DATA_INSERT_ODD, GRP.DATA_UPDATE_ODD, GRP.DATA_DELETE_ODD, GRP.DATA_RESET,
                GRP.TTL_RESTORE_START)) {
            // Reset and restore carry only the TENNIS partition and no matches, so their callbacks
            // log the partition list.
            dispatcher.handleMessage(new DeltaOutgoing(type, type == GRP.DATA_RESET || type == GRP.TTL_RESTORE_START
                    ? new IndexedSnapshot(List.of(TENNIS), List.of()) : delta));
        }
        for (IMessageClass<?> type : List.of(GRP.SWITCH_FILTER_START, GRP.SWITCH_FILTER_FAIL, GRP.SWITCH_FILTER_END)) {
            // Each switch message carries its own type id as a one-item list, so the log shows
            // which of the three reached the handler.
            dispatcher.handleMessage(new DataMessageWrapper(new OutgoingImpl<>(List.of((int) type.id()), type)));
        }
        // Eleven delta callbacks in send order, then start and fail; SWITCH_FILTER_END produces no
        // callback.
        assertEquals(List.of("onInsertMatch o1", "onUpdateMatch o1", "onDeleteMatch o1", "onInsertEvent e1", "onUpdateEvent e1",
                "onDeleteEvent e1", "onInsertRecord r1", "onUpdateRecord r1", "onDeleteRecord r1", "onReset [TENNIS_bookA_HANDICAP]",
                "onRestore [TENNIS_bookA_HANDICAP]", "onSwitchFilterStart 11", "onSwitchFilterFail 13"), calls);
    }

    @Test
    void viewMovesToTheFilterItsRunningFilterAsksFor() {
        EndPointGroupManager epgm = new EndPointGroupManager();
        StreamCommandProcessor scp = new StreamCommandProcessor(GRP, epgm);
        // The in-memory stream holds m1 in SOCCER and t1 in TENNIS before any view exists.
        scp.process(new DeltaOutgoing(GRP.DATA_INSERT_MATCH, snapshot(match(SOCCER, "m1", 1.5), match(TENNIS, "t1", 2.5))));
        FeedView<IBetMatch> template = new FeedView<>(epgm, new MemoryDispatcherFactory(GRP, null), scp);
        RunnableFilter running = new RunnableFilter(SportsFeedClientTest.filter("SOCCER_bookA_HANDICAP"));
        // The view is built from the template and follows the running filter, first narrowed to
        // SOCCER, so only m1 shows.
        FeedView<IBetMatch> view = new FeedView<>(template, running, IBetMatch.class);
        assertEquals(List.of("m1"), SportsFeedClientTest.ids(view));

        // The filter asks for TENNIS and the view switches to it.
        running.requestUpdate(SportsFeedClientTest.filter("TENNIS_bookA_HANDICAP"));
        assertEquals(List.of("t1"), SportsFeedClientTest.ids(view));
        // The view left the old filter, so its later requests go unheard.
        running.requestUpdate(SportsFeedClientTest.filter("SOCCER_bookA_HANDICAP"));
        assertEquals(List.of("t1"), SportsFeedClientTest.ids(view));
    }
}
