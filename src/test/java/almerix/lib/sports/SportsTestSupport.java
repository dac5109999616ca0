/*
 * Builds shared test data for the sports feed tests, namely partition keys, one-event matches and
 * snapshots, and starts a server from a config file it writes for a given loopback port. The
 * describe methods turn a message class and payload into one line of text. That line is the
 * message group field whose class id matches, then for a DeltaOutgoing the delta's partitions and
 * each match as "id/event/record:rate", or for a List its own string. Recorder gathers such lines
 * from a dispatcher. Consumer subscribes to a running server and queues each received line,
 * prefixed with its stream name, plus each subscriber event. Tests compare these strings to
 * expected text, so a change of format changes every expectation.
 */
package almerix.lib.sports;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.metainfo.StreamNameCode;
import almerix.lib.delivery.module.subscriber.Subscriber;
import almerix.lib.delivery.module.subscriber.SubscriberConfig;
import almerix.lib.feed.api.EventState;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.api.TeamStats;
import almerix.lib.feed.core.BetEvent;
import almerix.lib.feed.core.BetMatch;
import almerix.lib.feed.core.BetRecord;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.lib.sports.datastructure.OutgoingImpl;
import almerix.lib.sports.dispatch.IEndPointDispatcher;
import almerix.lib.sports.dispatch.network.SportsFeedServer;
import almerix.lib.sports.dispatch.network.SportsFeedServerFactory;

/**
 * Feed data, a consumer over the delivery stand-in's subscriber, and a readable form of what it
 * gets: "TYPE stream [partitions] match/event/record:rate,...".
 */
public class SportsTestSupport {
    /**
     * One message group instance used by every helper and test; name() reads its public fields
     * reflectively, so these fields decide the names that appear in descriptions.
     */
    public static final SportsFeedMessageGroup GRP = new SportsFeedMessageGroup();
    /**
     * Inside partition lists the tests expect these keys to print as SOCCER_bookA_HANDICAP and
     * TENNIS_bookA_HANDICAP.
     */
    public static final PartitionKey SOCCER = new PartitionKey(SportType.SOCCER, "bookA", OddType.HANDICAP);
    public static final PartitionKey TENNIS = new PartitionKey(SportType.TENNIS, "bookA", OddType.HANDICAP);

    /**
     * A match with one event e1 holding one record r1 at the rate.
     */
    public static BetMatch match(PartitionKey partition, String id, double rate) {
        // The event id is always "e1" and the record id always "r1", so match(SOCCER, "m1", 1.5)
        // describes as "m1/e1/r1:1.5".
        BetEvent event = new BetEvent(id, "e1", new EventState(90, List.of(new TeamStats(1), new TeamStats(0))));
        // The rate id is "rate-" plus the match id; the client test checks that it arrives as null
        // when the client excludes rate ids.
        return new BetMatch(id, partition).putEvent(event.putRecord(new BetRecord(id, "e1", "r1", "bookA", OddType.HANDICAP, rate, "rate-" + id)));
    }

    public static IndexedSnapshot snapshot(IBetMatch... matches) {
        // No partitions are passed explicitly, only the matches.
        return new IndexedSnapshot(List.of(), List.of(matches));
    }

    /**
     * Binding port 0 lets the operating system choose a free port; the socket is closed on return,
     * so the number is only known to have been free at that moment.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A server on the port from a config file, with user "u" allowed from loopback and "far" not.
     */
    public static SportsFeedServer server(Path dir, int port) throws IOException {
        Path config = Files.writeString(dir.resolve("sports.json"), "{\"port\":" + port + ",\"streams\":[\"SPORTS\"],"
                + "\"users\":{\"u\":{\"allowedIp\":\"127.0.0.1\",\"maxConnections\":5},\"far\":{\"allowedIp\":\"10.0.0.0/8\",\"maxConnections\":5}}}");
        return new SportsFeedServerFactory().create(config.toString(), "noSuchVariable");
    }

    /**
     * Scans SportsFeedMessageGroup's public fields, reads each from GRP, and returns the name of
     * the first whose id equals the given class's id, or "unknown" if none does. Each public field
     * is cast to IMessageClass, so every one must hold such a class.
     */
    public static String name(IMessageClass<?> type) {
        try {
            for (Field field : SportsFeedMessageGroup.class.getFields()) {
                if (((IMessageClass<?>) field.get(GRP)).id() == type.id()) {
                    return field.getName();
                }
            }
        } catch (IllegalAccessException e) {
            // getFields yields only public fields, so the checked access exception is rethrown
            // unchecked rather than declared.
            throw new IllegalStateException(e);
        }
        return "unknown";
    }

    /**
     * A delta payload adds " [partitions] " and its matches, for example "DATA_INSERT_MATCH
     * [SOCCER_bookA_HANDICAP] m1/e1/r1:1.5". A List adds its string, as in "SWITCH_FILTER_START
     * [7]". Any other payload gives the name alone. A delta without matches leaves a trailing
     * space, as in "DATA_RESET [SOCCER_bookA_HANDICAP] ".
     */
    public static String describe(IMessageClass<?> type, Object payload) {
        String content = "";
        if (payload instanceof DeltaOutgoing) {
            IndexedSnapshot delta = ((DeltaOutgoing) payload).delta();
            // Matches are separated by commas.
            content = " " + delta.getPartitions() + " " + delta.matches().stream().map(SportsTestSupport::describe).collect(Collectors.joining(","));
        } else if (payload instanceof List) {
            content = " " + payload;
        }
        return name(type) + content;
    }

    static String describe(IBetMatch match) {
        // The match id is followed directly by each event's "/event/record:rate" segment, with no
        // separator between events.
        return match.id() + match.events().stream().map(SportsTestSupport::describe).collect(Collectors.joining());
    }

    static String describe(IBetEvent event) {
        // Each record adds "/id:rate"; it is cast to BetRecord to read the rate, so records of
        // other types would fail here.
        return "/" + event.id() + event.records().stream().map(r -> "/" + r.id() + ":" + ((BetRecord) r).rate()).collect(Collectors.joining());
    }

    /**
     * A dispatcher that writes down what it gets.
     */
    public static class Recorder implements IEndPointDispatcher {
        /**
         * Lines in the order dispatch was called.
         */
        public final List<String> got = new ArrayList<>();

        public String id() {
            return "recorder";
        }

        public void dispatch(Outgoing out) {
            // A DeltaOutgoing is passed whole so describe can read its delta; any other outgoing
            // must be an OutgoingImpl, and only its message payload is described.
            got.add(describe(out.msgType(), out instanceof DeltaOutgoing ? out : ((OutgoingImpl<?>) out).msg()));
        }

        public CompletableFuture<Boolean> isInitialized() {
            // Reports itself ready at once.
            return CompletableFuture.completedFuture(true);
        }
    }

    /**
     * A consumer of the stream: what it receives as "stream: description", and its events.
     */
    public static class Consumer implements IMessageGroupProcessor {
        /**
         * One line per message, as "stream: description", in arrival order.
         */
        public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * Subscriber events such as ConsumptionStartEvent or ConsumptionErrorEvent, which the
         * server tests check.
         */
        public final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        /**
         * Key for reading the stream name out of each message's meta information.
         */
        final StreamNameCode streamNameCode = new StreamNameCode();

        /**
         * Connects to loopback at the given port with scope "s", the scope the server's socket
         * counter is queried under. The processor and listener are attached before consuming is
         * allowed and started, so the first messages and events have somewhere to go.
         */
        public Consumer(int port, String username, String stream) {
            SubscriberConfig config = new SubscriberConfig();
            config.setServers(List.of("127.0.0.1:" + port));
            config.setStreams(List.of(stream));
            config.setUsername(username);
            config.setScope("s");
            Subscriber subscriber = new Subscriber(config);
            subscriber.attachMessageGroupProcessor(this);
            subscriber.attachListener(events::add);
            subscriber.allowConsuming();
            subscriber.startConsuming();
        }

        public String next() throws InterruptedException {
            // Waits up to 10 seconds, and returns a readable text instead of null so a failing
            // assertEquals shows what was missing.
            String message = received.poll(10, TimeUnit.SECONDS);
            return message == null ? "nothing within 10 s" : message;
        }

        @Override
        public void process(MessageWrapper message) {
            received.add(message.getMetaInformation(streamNameCode) + ": " + describe(message.getMessageClass(), message.msg()));
        }

        @Override
        public IMessageGroup messageGroup() {
            // Tells the subscriber which message group this processor handles.
            return GRP;
        }

        /**
         * The lifecycle and endpoint hooks need no action for this consumer.
         */
        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void onRegistered(IEndPoint endPoint) {
        }

        @Override
        public void onDeregistered(IEndPoint endPoint) {
        }
    }
}
