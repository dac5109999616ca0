/*
 * End-to-end tests of the client built from a config file against a server on a free loopback
 * port. Before each test, connect() starts the server, writes the client config with rate ids
 * excluded, and creates an unfiltered view with a handler registered. It then starts the client
 * and waits for the first reset. Recorder queues a line for four callbacks, and await() drains
 * that queue up to an expected line. filter() and ids() are reused by the client rules test.
 */
package almerix.lib.sports.client;

import static almerix.lib.sports.SportsTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.core.BetMatch;
import almerix.lib.feed.core.BetRecord;
import almerix.lib.sports.codec.FilterData;
import almerix.lib.sports.dispatch.network.SportsFeedServer;

/**
 * The factory-built client against a sports server on loopback.
 */
class SportsFeedClientTest {
    @TempDir
    Path dir;
    SportsFeedServer server;
    SportsFeedClient client;
    FeedView<IBetMatch> all;
    /**
     * Registered on the unfiltered view before the client starts, so it receives the first reset.
     */
    Recorder allRecorder = new Recorder();

    static class Recorder implements DeltaEventHandler<IBetMatch, IBetEvent, IBetRecord> {
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();

        public void onReset(Collection<PartitionKey> partitions) {
            got.add("reset");
        }

        public void onInsertMatch(IBetMatch match) {
            got.add("insert match " + match.id());
        }

        public void onDeleteMatch(IBetMatch match) {
            got.add("delete match " + match.id());
        }

        public void onUpdateRecord(IBetRecord record) {
            // The rate id is printed so tests can see it is null when the client excludes rate
            // ids, as in "update odd r1 1.8 null".
            got.add("update odd " + record.id() + " " + ((BetRecord) record).rate() + " " + ((BetRecord) record).rateId());
        }

        /**
         * Skips what comes before the awaited line.
         */
        void await(String line) throws InterruptedException {
            // Lines that don't match are discarded; if 10 seconds pass with nothing, next is null
            // and the assertion fails with "no <line>". Lines before the awaited one are lost to
            // later awaits.
            for (String next = got.poll(10, TimeUnit.SECONDS); !line.equals(next); next = got.poll(10, TimeUnit.SECONDS)) {
                assertNotNull(next, "no " + line);
            }
        }
    }

    /**
     * A filter with one partition, named as in "SOCCER_bookA_HANDICAP".
     */
    static FilterData filter(String partition) {
        FilterData filter = new FilterData();
        filter.setPartitions(List.of(partition));
        return filter;
    }

    static List<String> ids(FeedView<?> view) {
        // Sorted so comparisons don't depend on the snapshot's order.
        return view.snapshot().matches().stream().map(IBetMatch::id).sorted().collect(Collectors.toList());
    }

    @BeforeEach
    void connect() throws Exception {
        int port = freePort();
        server = server(dir, port);
        // The username is "u", the user the server config admits from loopback.
        Path config = Files.writeString(dir.resolve("client.json"), "{\"servers\":[\"127.0.0.1:" + port
                + "\"],\"streams\":[\"SPORTS\"],\"username\":\"u\",\"scope\":\"s\",\"excludeRateId\":true}");
        client = new SportsFeedClientFactory().create(config.toString(), "noSuchVariable");
        all = client.view(IBetMatch.class);
        all.register(allRecorder);
        client.start();
        // The answer to the filter a new source is sent.
        allRecorder.await("reset");
    }

    @Test
    void viewsFollowTheFeedThroughTheirFilters() throws Exception {
        FeedView<IBetMatch> soccer = client.view(filter("SOCCER_bookA_HANDICAP"), IBetMatch.class);
        Recorder soccerRecorder = new Recorder();
        soccer.register(soccerRecorder);

        // TENNIS comes first, so the unfiltered recorder skips "insert match t1" to reach m1. The
        // SOCCER view gets only m1, so m1 is its first line.
        server.put(server.getMessageGroup().DATA_INSERT_MATCH, snapshot(match(TENNIS, "t1", 2.5), match(SOCCER, "m1", 1.5)));
        allRecorder.await("insert match m1");
        assertEquals("insert match m1", soccerRecorder.got.poll(10, TimeUnit.SECONDS));
        assertEquals(List.of("m1", "t1"), ids(all));
        assertEquals(List.of("m1"), ids(soccer));
        // The record's rate id was sent as "rate-m1" but reads null because the client config
        // excludes rate ids.
        assertNull(((BetRecord) all.snapshot().matches().iterator().next().events().iterator().next().records().iterator().next()).rateId());

        server.put(server.getMessageGroup().DATA_UPDATE_ODD, snapshot(match(SOCCER, "m1", 1.8)));
        server.put(server.getMessageGroup().DATA_DELETE_MATCH, snapshot(new BetMatch("t1", TENNIS)));
        // Awaited in the order sent; the odd update precedes the delete on the unfiltered view.
        allRecorder.await("update odd r1 1.8 null");
        allRecorder.await("delete match t1");
        assertEquals(List.of("m1"), ids(all));

        // After removal the SOCCER view still holds the odd update it queued earlier, and gets
        // nothing for m2.
        client.removeView(soccer);
        server.put(server.getMessageGroup().DATA_INSERT_MATCH, snapshot(match(SOCCER, "m2", 1.5)));
        allRecorder.await("insert match m2");
        assertEquals("update odd r1 1.8 null", soccerRecorder.got.poll(1, TimeUnit.SECONDS));
        assertNull(soccerRecorder.got.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void filterSwitchCompletesTrueOrFalseOnFailure() throws Exception {
        // A partition the server serves completes true; an unserved CHESS partition completes
        // false.
        assertTrue(client.setUpStreamFilter(filter("TENNIS_bookA_HANDICAP")).get(10, TimeUnit.SECONDS));
        assertFalse(client.setUpStreamFilter(filter("CHESS_bookA_HANDICAP")).get(10, TimeUnit.SECONDS));
    }

    @Test
    void keepAliveCompletesPerSource() throws Exception {
        // The map's keys are the write futures; the client has one server and so one source.
        Collection<CompletableFuture<Void>> sent = client.sendKeepAlive(5000).keySet();
        assertEquals(1, sent.size());
        for (CompletableFuture<Void> written : sent) {
            written.get(10, TimeUnit.SECONDS);
        }
    }
}
