/*
 * Tests the server built from its config file, serving consumers over loopback. A consumer that
 * connects gets the current data bracketed by FULLSNAPSHOT_START and FULLSNAPSHOT_END, then each
 * later delta, all tagged with the stream name. Users refused by IP and requests for unknown
 * streams get consumption errors. A filter switch request sent from the server-side endpoint is
 * answered with start, a reset and a narrowed snapshot, and end, or with fail for an unknown
 * partition.
 */
package almerix.lib.sports.dispatch.network;

import static almerix.lib.sports.SportsTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;
import almerix.lib.feed.core.BetEvent;
import almerix.lib.feed.core.BetMatch;
import almerix.lib.feed.core.BetRecord;
import almerix.lib.feed.api.OddType;
import almerix.lib.sports.SportsTestSupport.Consumer;
import almerix.lib.sports.codec.FilterData;

/**
 * The sports server from its config file, serving consumers over loopback.
 */
class SportsFeedServerTest {
    @TempDir
    Path dir;
    int port;

    /**
     * Stores the chosen port so consumers can connect to it.
     */
    SportsFeedServer start() throws Exception {
        port = freePort();
        return server(dir, port);
    }

    @Test
    void consumerGetsSnapshotThenEachDeltaTaggedWithItsStream() throws Exception {
        SportsFeedServer server = start();
        // Data put before the consumer connects reaches it inside the snapshot bracket.
        server.put(server.getMessageGroup().DATA_INSERT_MATCH, snapshot(match(SOCCER, "m1", 1.5)));
        Consumer consumer = new Consumer(port, "u", "SPORTS");
        assertEquals("SPORTS: FULLSNAPSHOT_START", consumer.next());
        assertEquals("SPORTS: DATA_INSERT_MATCH [SOCCER_bookA_HANDICAP] m1/e1/r1:1.5", consumer.next());
        assertEquals("SPORTS: FULLSNAPSHOT_END", consumer.next());
        // The one connection is counted under scope "s" and user "u".
        assertEquals(1, server.socketCounter.count("s", "u").toCompletableFuture().get());

        server.put(server.getMessageGroup().DATA_UPDATE_ODD, snapshot(match(SOCCER, "m1", 1.8)));
        server.put(server.getMessageGroup().DATA_DELETE_MATCH, snapshot(new BetMatch("m1", SOCCER)));
        // Deltas arrive in the order they were put.
        assertEquals("SPORTS: DATA_UPDATE_ODD [SOCCER_bookA_HANDICAP] m1/e1/r1:1.8", consumer.next());
        // The deleted match has no events, so only its id follows the partitions.
        assertEquals("SPORTS: DATA_DELETE_MATCH [SOCCER_bookA_HANDICAP] m1", consumer.next());
    }

    @Test
    void refusedConsumerGetsConsumptionError() throws Exception {
        start();
        Consumer consumer = new Consumer(port, "far", "SPORTS");
        assertInstanceOf(ConsumptionErrorEvent.class, consumer.events.poll(10, TimeUnit.SECONDS));
        Consumer unknown = new Consumer(port, "u", "OTHER");
        assertInstanceOf(ConsumptionErrorEvent.class, unknown.events.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void switchRequestIsAnsweredWithStartAndNarrowedSnapshotOrFail() throws Exception {
        SportsFeedServer server = start();
        server.put(server.getMessageGroup().DATA_INSERT_MATCH, snapshot(match(SOCCER, "m1", 1.5), match(TENNIS, "t1", 2.5)));
        Consumer consumer = new Consumer(port, "u", "SPORTS");
        // The first event is the start, whose endpoint is used to send the switch request.
        ConsumptionStartEvent started = (ConsumptionStartEvent) consumer.events.poll(10, TimeUnit.SECONDS);
        // Skips the snapshot: start, the insert of both matches, and end.
        for (int i = 0; i < 3; i++) {
            consumer.next();
        }

        FilterData filter = new FilterData();
        filter.setPartitions(List.of("SOCCER_bookA_HANDICAP"));
        // The request id comes back as the payload of the start and end messages, shown as [7].
        filter.setRequestId(7);
        started.getEndpoint().send(new MessageWrapper(filter, GRP.SWITCH_FILTER));
        assertEquals("SPORTS: SWITCH_FILTER_START [7]", consumer.next());
        // The reset names both previously sent partitions and carries no matches; only the SOCCER
        // content is then sent again.
        assertEquals("SPORTS: DATA_RESET [SOCCER_bookA_HANDICAP, TENNIS_bookA_HANDICAP] ", consumer.next());
        assertEquals("SPORTS: DATA_INSERT_MATCH [SOCCER_bookA_HANDICAP] m1/e1/r1:1.5", consumer.next());
        assertEquals("SPORTS: SWITCH_FILTER_END [7]", consumer.next());

        // t2 is in TENNIS, outside the switched filter, so the consumer's next line is the new
        // SOCCER odd.
        server.put(server.getMessageGroup().DATA_INSERT_MATCH, snapshot(match(TENNIS, "t2", 3.5)));
        server.put(server.getMessageGroup().DATA_INSERT_ODD, snapshot(new BetMatch("m1", SOCCER).putEvent(new BetEvent("m1", "e1", null)
                .putRecord(new BetRecord("m1", "e1", "r2", "bookA", OddType.HANDICAP, 4.5, "x")))));
        assertEquals("SPORTS: DATA_INSERT_ODD [SOCCER_bookA_HANDICAP] m1/e1/r2:4.5", consumer.next());

        // The same filter object is reused for an unknown partition with a new request id.
        filter.setPartitions(List.of("CHESS_bookA_HANDICAP"));
        filter.setRequestId(8);
        started.getEndpoint().send(new MessageWrapper(filter, GRP.SWITCH_FILTER));
        assertEquals("SPORTS: SWITCH_FILTER_FAIL [8]", consumer.next());
    }
}
