/*
 * Shared fixtures for the name feed tests: one fixed soccer, bookA, handicap stream with its
 * partition key, records that differ only by id and host, JSON configs for servers and clients
 * written to a directory, and a recorder that turns each client callback into a line in a queue.
 * describe and next keep those lines short and comparable in assertions.
 */
package almerix.lib.namefeed;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.namefeed.client.NameFeedClient;

/**
 * Records, config files and a recorder of what a client's handlers get.
 */
public class NameFeedTestSupport {
    public static final String STREAM = "NF_SOCCER_bookA_HANDICAP";
    /**
     * KEY and STREAM name the same partition, and tests use them interchangeably.
     */
    public static final PartitionKey KEY = new PartitionKey(SportType.SOCCER, "bookA", OddType.HANDICAP);

    /**
     * Every field but id and host is fixed, so the id:host pairs from describe tell records apart.
     */
    public static NameRecord record(String id, String host) {
        NameRecord record = new NameRecord();
        record.setSource("bookA");
        record.setSportType(SportType.SOCCER);
        record.setOddType(NameOddType.HANDICAP);
        record.setOriginalEventId(id);
        record.setLeague("Premier");
        record.setHost(host);
        record.setGuest("Guest");
        record.setStartTime(1000);
        record.setEpoch(2000);
        return record;
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the system pick a free port, and the socket is closed so the caller
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static Path write(Path dir, String name, String json) throws IOException {
        return Files.writeString(dir.resolve(name), json);
    }

    /**
     * streams is spliced in raw, so callers pass names already quoted, or an empty string for
     * none; upstream is a JSON object, or null to leave the field out.
     */
    public static String serverJson(int port, String streams, String upstream) {
        return "{\"port\":" + port + (upstream == null ? "" : ",\"upstream\":" + upstream)
                + ",\"nameFeedConfig\":{\"streamName\":[" + streams + "],\"level\":0}}";
    }

    public static String clientJson(int port) {
        return "{\"servers\":[\"127.0.0.1:" + port + "\"],\"streams\":[\"" + STREAM + "\"],\"username\":\"u\",\"scope\":\"s\"}";
    }

    /**
     * Each delivery as "KIND stream id:host,id:host", records sorted by id.
     */
    public static BlockingQueue<String> recorder(NameFeedClient client) {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        client.onStreamFullNameFeed((stream, records) -> received.add("FULL " + stream + " " + describe(records)));
        client.onStreamDeleteNameFeed((stream, records) -> received.add("DELETE " + stream + " " + describe(records)));
        client.onStreamResetNameFeed((stream, records) -> received.add("RESET " + stream + " " + describe(records)));
        client.onStreamRefreshNameFeed((stream, records) -> received.add("REFRESH " + stream + " " + describe(records)));
        return received;
    }

    public static String describe(Collection<NameRecord> records) {
        // Sorting makes the text independent of collection order; a null host prints as null.
        return records.stream().map(r -> r.getOriginalEventId() + ":" + r.getHost()).sorted().collect(Collectors.joining(","));
    }

    /**
     * On timeout this returns a text no expectation equals, so assertEquals fails with a readable
     * message instead of a null.
     */
    public static String next(BlockingQueue<String> received) throws InterruptedException {
        String event = received.poll(10, TimeUnit.SECONDS);
        return event == null ? "nothing within 10 s" : event;
    }
}
