/*
 * Each test starts real servers on ports from freePort and drives clients built by
 * NameFeedClientFactory, reading what their handlers receive from the queue made by recorder. The
 * relay test runs its upstream as a separate JVM and drives it through stdin and stdout, so it can
 * be killed to watch the relay withdraw. The expiry test reaches the store's private TTL map and
 * check method by reflection, so it does not wait three minutes.
 */
package almerix.lib.namefeed;

import static almerix.lib.namefeed.NameFeedTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import almerix.lib.delivery.module.subscriber.Subscriber;
import almerix.lib.delivery.module.subscriber.SubscriberConfig;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.namefeed.client.NameFeedClient;
import almerix.lib.namefeed.client.NameFeedClientFactory;
import almerix.lib.namefeed.config.NameFeedConfig;
import almerix.lib.namefeed.message.NameFeedMessageGroup;

/**
 * The name feed server, a relay and clients, built by the factories, over loopback.
 */
class NameFeedServerTest {
    @TempDir
    Path dir;

    @Test
    void serverFromConfigPublishesToClientsAndLateClientGetsSnapshot() throws Exception {
        int port = freePort();
        Path serverConf = write(dir, "server.json", serverJson(port, "\"" + STREAM + "\"", null));
        Path clientConf = write(dir, "client.json", clientJson(port));
        // The no-argument factory takes its config path from this system property; clearing it in
        // finally keeps it from leaking into other tests.
        System.setProperty("nameFeedServerConfFile", serverConf.toString());
        NameFeedServer server;
        try {
            server = new NameFeedServerFactory().create();
        } finally {
            System.clearProperty("nameFeedServerConfFile");
        }
        NameFeedClient client = new NameFeedClientFactory().create(clientConf.toString(), "noSuchVariable");
        BlockingQueue<String> received = recorder(client);
        client.start();
        // A freshly connected client first gets a RESET for its stream with no records.
        assertEquals("RESET " + STREAM + " ", next(received));

        // put returns the records it replaced, so the first put returns nothing.
        assertTrue(server.put(KEY, List.of(record("a", "Arsenal"), record("b", "Barca")), 0).isEmpty());
        assertEquals("REFRESH " + STREAM + " ", next(received));
        // Each put reaches the client as a REFRESH followed by the full set.
        assertEquals("FULL " + STREAM + " a:Arsenal,b:Barca", next(received));

        // Replacing a,b with a,c returns the old a,b, and clients get the new full set and then a
        // DELETE for b, whose host arrives as null.
        assertEquals("a:Arsenal,b:Barca", describe(server.put(KEY, List.of(record("a", "Ajax"), record("c", "Celtic")), 0)));
        assertEquals("REFRESH " + STREAM + " ", next(received));
        assertEquals("FULL " + STREAM + " a:Ajax,c:Celtic", next(received));
        assertEquals("DELETE " + STREAM + " b:null", next(received));
        assertEquals("a:Ajax,c:Celtic", describe(server.get(STREAM)));
        // After the delete, the client's snapshot matches the server's content.
        assertEquals("a:Ajax,c:Celtic", describe(client.getFullSnapshot().get(STREAM).values()));

        NameFeedClient late = new NameFeedClientFactory().create(clientConf.toString(), "noSuchVariable");
        BlockingQueue<String> lateReceived = recorder(late);
        late.start();
        assertEquals("RESET " + STREAM + " ", next(lateReceived));
        // A client joining after the puts gets RESET and then the current full set, without a
        // REFRESH.
        assertEquals("FULL " + STREAM + " a:Ajax,c:Celtic", next(lateReceived));
    }

    @Test
    void putIgnoresUnlistedStreamAndRejectsNegativeLevelWithoutHoldingTheLock() throws Exception {
        ServerConfig config = new ServerConfig();
        config.getConfig().setPort(freePort());
        config.setNameFeedConfig(new NameFeedConfig());
        config.getNameFeedConfig().setStreamName(List.of(STREAM));
        // Built from an in-memory config instead of a file, listing only STREAM.
        NameFeedServer server = new NameFeedServerFactory().create(config);

        // A key whose stream is not listed is accepted but stored nowhere: put returns empty and
        // get finds nothing.
        assertTrue(server.put(new PartitionKey(SportType.TENNIS, "bookA", OddType.HANDICAP), List.of(record("a", "Arsenal")), 0).isEmpty());
        assertTrue(server.get("NF_TENNIS_bookA_HANDICAP").isEmpty());

        assertThrows(IllegalArgumentException.class, () -> server.put(KEY, List.of(record("a", "Arsenal")), -1));
        // A record with no fields set makes put throw NullPointerException.
        assertThrows(NullPointerException.class, () -> server.put(KEY, List.of(new NameRecord()), 0));
        // Another thread can still put, so the failed puts released the lock.
        CompletableFuture.supplyAsync(() -> server.put(KEY, List.of(record("a", "Arsenal")), 0)).get(5, TimeUnit.SECONDS);
        assertEquals("a:Arsenal", describe(server.get(STREAM)));
    }

    @Test
    void missingConfigFails() {
        assertThrows(RuntimeException.class, () -> new NameFeedServerFactory().create("noSuchFile.json", "noSuchVariable"));
        // A missing file makes the server factory throw, while the client factory returns null.
        assertNull(new NameFeedClientFactory().create("noSuchFile.json", "noSuchVariable"));
    }

    @Test
    void relayForwardsUpstreamAndWithdrawsWhenUpstreamStops() throws Exception {
        int upstreamPort = freePort();
        int relayPort = freePort();
        Path upstreamConf = write(dir, "upstream.json", serverJson(upstreamPort, "\"" + STREAM + "\"", null));
        String upstream = "{\"servers\":[\"127.0.0.1:" + upstreamPort + "\"],\"streams\":[\"" + STREAM + "\"],\"username\":\"relay\",\"scope\":\"s\"}";
        // The relay lists no streams of its own; its upstream block subscribes it to STREAM on the
        // upstream port.
        Path relayConf = write(dir, "relay.json", serverJson(relayPort, "", upstream));

        // The upstream is the example server in a process of its own, so that it can be stopped.
        Process upstreamProcess = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "almerix.examples.NameFeedExample", "server", upstreamConf.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            BufferedReader upstreamOut = new BufferedReader(new InputStreamReader(upstreamProcess.getInputStream()));
            PrintWriter upstreamIn = new PrintWriter(upstreamProcess.getOutputStream(), true);
            // The example server prints this line once started, and the blocking read waits for
            // it.
            assertEquals("Server started", upstreamOut.readLine());
            // The line gives the partition and then, comma-separated, the id, league, host, guest
            // and start time used by NameFeedTestSupport.record.
            upstreamIn.println("SOCCER_bookA_HANDICAP a,Premier,Arsenal,Guest,1000");
            // The reply is read only to wait until the upstream has handled the input.
            upstreamOut.readLine();

            NameFeedServer relay = new NameFeedServerFactory().create(relayConf.toString(), "noSuchVariable");
            // The relay needs time to subscribe and fetch the upstream content; waitFor allows
            // about ten seconds.
            waitFor(() -> !relay.get(STREAM).isEmpty());
            NameFeedClient client = new NameFeedClientFactory().create(write(dir, "client.json", clientJson(relayPort)).toString(), "noSuchVariable");
            BlockingQueue<String> received = recorder(client);
            client.start();
            assertEquals("RESET " + STREAM + " ", next(received));
            assertEquals("FULL " + STREAM + " a:Arsenal", next(received));

            upstreamIn.println("SOCCER_bookA_HANDICAP c,Premier,Celtic,Guest,1000");
            // A line with a new record replaces the partition's content, and the relay passes on
            // REFRESH, the new full set and a DELETE for a.
            assertEquals("REFRESH " + STREAM + " ", next(received));
            assertEquals("FULL " + STREAM + " c:Celtic", next(received));
            assertEquals("DELETE " + STREAM + " a:null", next(received));

            upstreamProcess.destroy();
            // Once the upstream stops, the relay must stop advertising the stream.
            waitFor(() -> !relay.getAdvertiser().isAdvertised(new NameFeedMessageGroup().id(), STREAM));
            SubscriberConfig refusedConfig = new SubscriberConfig();
            refusedConfig.setServers(List.of("127.0.0.1:" + relayPort));
            refusedConfig.setStreams(List.of(STREAM));
            Subscriber refused = new Subscriber(refusedConfig);
            BlockingQueue<Object> events = new LinkedBlockingQueue<>();
            refused.attachListener(events::add);
            new NameFeedClient(refused, new NameFeedMessageGroup(), new NameFeedStore());
            refused.allowConsuming();
            refused.startConsuming();
            // With the stream withdrawn, a plain subscriber to the relay gets a
            // ConsumptionErrorEvent within ten seconds.
            assertInstanceOf(ConsumptionErrorEvent.class, events.poll(10, TimeUnit.SECONDS));
        } finally {
            // destroyForcibly in finally ends the child JVM even when an assertion fails first.
            upstreamProcess.destroyForcibly();
        }
    }

    @Test
    void storeDropsStreamsNotRefreshedForThreeMinutes() throws Exception {
        NameFeedStore store = new NameFeedStore();
        store.put("stale", List.of(record("a", "Arsenal")));
        store.put("fresh", List.of(record("b", "Barca")));
        store.updateTTLMap("fresh");
        Field ttl = NameFeedStore.class.getDeclaredField("ttlCheckMap");
        ttl.setAccessible(true);
        ((Map<String, Long>) ttl.get(store)).put("stale", System.currentTimeMillis() - 3 * 60 * 1000 - 1);
        Method check = NameFeedStore.class.getDeclaredMethod("checkSnapshotExpiry");
        check.setAccessible(true);
        // Calls the private check directly instead of waiting for a scheduled run.
        check.invoke(store);
        assertTrue(store.get("stale").isEmpty());
        assertEquals("b:Barca", describe(store.get("fresh").values()));
    }

    /**
     * Polls every 100 ms up to 100 times (about ten seconds), then asserts once more so a
     * condition that is still false fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
