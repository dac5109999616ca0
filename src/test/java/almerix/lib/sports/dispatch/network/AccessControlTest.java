/*
 * Tests access control on the server side with real loopback sockets as endpoints. Each process()
 * call builds its own Guice injector with its own config and single-thread scheduler but the one
 * shared session store, standing for a separate server process. socket() opens a loopback
 * connection and wraps its accepted side as a ServerEndPoint carrying a user config, scope "s" and
 * username "u". The tests cover IP checks and the connection limit, IpFilter parsing, counting
 * under concurrent adds, and counts shared between processes that expire without refresh.
 */
package almerix.lib.sports.dispatch.network;

import static org.junit.jupiter.api.Assertions.*;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.matcher.Matchers;

import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import almerix.database.soccer.SoccerFeedUserConfig;
import almerix.lib.delivery.core.server.ServerEndPoint;
import almerix.lib.namefeed.util.Log4JTypeListener;
import almerix.lib.session.SessionModelFactory;

/**
 * FeedAccessChecker and SocketCounter built by Guice over the session store stand-in, with real
 * loopback sockets as endpoints.
 */
class AccessControlTest {
    /**
     * Bound to a loopback port chosen by the system, so every accepted endpoint's peer address is
     * 127.0.0.1.
     */
    final ServerSocketChannel listener;
    /**
     * Closed in insertion order after each test, including the executors' shutdownNow.
     */
    final List<AutoCloseable> opened = new ArrayList<>();
    final SessionModelFactory sharedStore = new SessionModelFactory();

    AccessControlTest() throws Exception {
        listener = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        opened.add(listener);
    }

    @AfterEach
    void close() throws Exception {
        for (AutoCloseable closeable : opened) {
            closeable.close();
        }
    }

    /**
     * One process of the server side: its own injector and executor over the shared store.
     */
    Injector process(int ttlS) {
        SportsConfig config = new SportsConfig();
        // The TTL in seconds for remembered sockets; the sharing test uses 2 to see expiry
        // quickly.
        config.setSocketMemoTtlS(ttlS);
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        // Stops the scheduler's tasks once the test ends.
        opened.add(executor::shutdownNow);
        return Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bindListener(Matchers.any(), new Log4JTypeListener());
                bind(SportsConfig.class).toInstance(config);
                bind(ScheduledExecutorService.class).toInstance(executor);
                // The same store instance in every injector is what lets one process's counter see
                // another's sockets.
                bind(SessionModelFactory.class).toInstance(sharedStore);
            }
        });
    }

    ServerEndPoint socket(String allowedIp, int maxConnections) throws Exception {
        // The client side connects first, so the blocking accept returns right away with the
        // server side.
        opened.add(SocketChannel.open(listener.getLocalAddress()));
        SocketChannel accepted = listener.accept();
        opened.add(accepted);
        // Messages sent to this endpoint are dropped.
        ServerEndPoint ep = new ServerEndPoint(new NioSocketChannel(accepted), mw -> { });
        SoccerFeedUserConfig config = new SoccerFeedUserConfig();
        config.setAllowedIp(allowedIp);
        config.setMaxConnections(maxConnections);
        // The user's settings, scope and username, stored on the endpoint for the checker and
        // counter to read.
        ep.setData("config", config);
        ep.setData("scope", "s");
        ep.setData("username", "u");
        return ep;
    }

    @Test
    void canConnectChecksIpAndAdmitsExactlyMaxSockets() throws Exception {
        Injector injector = process(60);
        FeedAccessChecker checker = injector.getInstance(FeedAccessChecker.class);
        SocketCounter counter = injector.getInstance(SocketCounter.class);

        assertFalse(checker.canConnect(socket("10.0.0.0/8", 2)));
        assertFalse(checker.canConnect(socket("not an ip", 2)));
        assertTrue(checker.canConnect(socket("10.0.0.1, 127.0.0.0/8", 2)));

        // With one socket counted of a maximum of 2, a new one is admitted; with two counted it is
        // refused, so admission needs fewer counted sockets than the maximum.
        counter.add("s", "u", socket("127.0.0.1", 2));
        assertTrue(checker.canConnect(socket("127.0.0.1", 2)));
        counter.add("s", "u", socket("127.0.0.1", 2));
        assertFalse(checker.canConnect(socket("127.0.0.1", 2)));
    }

    @Test
    void ipFilterMatchesAddressesAndRanges() {
        // Entries are comma-separated and may be an exact IPv4 address, a CIDR range or an IPv6
        // address.
        IpFilter filter = new IpFilter("192.168.1.7, 172.16.0.0/12, ::1");
        assertTrue(filter.includes("192.168.1.7"));
        assertFalse(filter.includes("192.168.1.8"));
        assertTrue(filter.includes("172.31.255.1"));
        assertFalse(filter.includes("172.32.0.1"));
        assertTrue(filter.includes("::1"));
        // An IPv4 prefix can be at most 32 bits.
        assertThrows(IllegalArgumentException.class, () -> new IpFilter("10.0.0.0/33"));
    }

    @Test
    void refreshCycleRunsWhileSocketsAreAddedOnAnotherThread() throws Exception {
        SocketCounter counter = process(60).getInstance(SocketCounter.class);
        ServerEndPoint ep = socket("127.0.0.1", 5);
        // 5000 adds under distinct usernames run on a pool thread while this thread calls update
        // in a loop until they finish.
        CompletableFuture<Void> adding = CompletableFuture.runAsync(() -> IntStream.range(0, 5000).forEach(i -> counter.add("s", "u" + i, ep)));
        while (!adding.isDone()) {
            counter.update();
        }
        // Rethrows any exception the adding thread hit.
        adding.get();
    }

    @Test
    void socketCountIsSharedThroughTheStoreAndExpiresWithoutRefresh() throws Exception {
        // Two processes with a two-second TTL over the shared store.
        Injector first = process(2);
        Injector second = process(2);
        SocketCounter firstCounter = first.getInstance(SocketCounter.class);
        SocketCounter secondCounter = second.getInstance(SocketCounter.class);

        ServerEndPoint kept = socket("127.0.0.1", 5);
        ServerEndPoint removed = socket("127.0.0.1", 5);
        firstCounter.add("s", "u", kept);
        secondCounter.add("s", "u", removed);
        // Both sockets count, though they were added through different processes' counters.
        assertEquals(2, firstCounter.count("s", "u").toCompletableFuture().get());
        secondCounter.remove("s", "u", removed);
        // Removal through the second counter leaves only the first process's socket.
        assertEquals(1, secondCounter.count("s", "u").toCompletableFuture().get());

        // Refreshed every second, the socket outlives its two-second TTL.
        Thread.sleep(3000);
        assertEquals(1, secondCounter.count("s", "u").toCompletableFuture().get());

        // The first process stops refreshing: its socket drops out after the TTL.
        first.getInstance(ScheduledExecutorService.class).shutdownNow();
        // 2.5 seconds exceeds the two-second TTL, so the first process's socket is gone.
        Thread.sleep(2500);
        assertEquals(0, secondCounter.count("s", "u").toCompletableFuture().get());
    }
}
