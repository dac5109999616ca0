package almerix.lib.sports.dispatch.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.server.ServerEndPoint;
import almerix.lib.delivery.module.subscriber.ISubscriber;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.codec.FilterData;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.DataMessageWrapper;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.OutgoingImpl;
import almerix.lib.sports.dispatch.IEndPointGroupManager;
import almerix.lib.sports.receive.SportsFeedInProcessor;
import almerix.lib.sports.receive.StreamCommandProcessor;
import almerix.model.IDataFilter;
import almerix.service.delivery.AbstractProcessingEngine;
import almerix.service.delivery.IInProcessor;
import almerix.service.delivery.IOutProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the sports feed: each consumer's stream, once its access is checked and its socket
 * counted, gets a NetworkDispatcher with the full snapshot and then every delta its filter
 * includes. Changes come in through {@link #put}, or from the upstream its config names.
 */
@Singleton
public class SportsFeedServer extends AbstractProcessingEngine {
    Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Consumers drop a partition not refreshed for three minutes.
     */
    static final long REFRESH_PERIOD_S = 60;
    final SportsFeedMessageGroup grp;
    final SportsServerConfig config;
    final StreamCommandProcessor scp;
    final IEndPointGroupManager epgm;
    final NetworkDispatcherFactory dispatcherFactory;
    final FeedAccessChecker accessChecker;
    final SocketCounter socketCounter;
    final ScheduledExecutorService executor;
    final Map<IEndPoint, List<NetworkDispatcher>> dispatchers = new ConcurrentHashMap<>();
    final Set<IEndPoint> counted = ConcurrentHashMap.newKeySet();
    final IInProcessor inProcessor = new InProcessor();
    final IOutProcessor outProcessor = new OutProcessor();

    @Inject
    public SportsFeedServer(SportsFeedMessageGroup grp, SportsServerConfig config, StreamCommandProcessor scp, IEndPointGroupManager epgm,
            NetworkDispatcherFactory dispatcherFactory, FeedAccessChecker accessChecker, SocketCounter socketCounter, ScheduledExecutorService executor,
            ISubscriber upstream, SportsFeedInProcessor upstreamProcessor) {
        this.grp = grp;
        this.config = config;
        this.scp = scp;
        this.epgm = epgm;
        this.dispatcherFactory = dispatcherFactory;
        this.accessChecker = accessChecker;
        this.socketCounter = socketCounter;
        this.executor = executor;

        // Relays what the upstream named in the config sends, like NameFeedServer.
        upstream.attachMessageGroupProcessor(upstreamProcessor);
        upstreamProcessor.startTTLVerification(executor);
        upstream.startConsuming();
    }

    /**
     * Applies one change, of a data class of the group such as DATA_INSERT_MATCH or DATA_RESET,
     * and sends it to the consumers.
     */
    public void put(IMessageClass<?> type, IndexedSnapshot change) {
        scp.process(new DeltaOutgoing(type, change));
    }

    @Override
    public void onStartUp() {
        config.getStreams().forEach(stream -> getAdvertiser().advertise(grp.id(), stream, 0));
        executor.scheduleAtFixedRate(this::refresh, REFRESH_PERIOD_S, REFRESH_PERIOD_S, TimeUnit.SECONDS);
    }

    void refresh() {
        Set<PartitionKey> partitions = scp.getFSRepo(StreamCommandProcessor.MEMORY_AGGREGATED_STREAM).getPartitions();
        if (!partitions.isEmpty()) {
            put(grp.ADMIN_REFRESH, new IndexedSnapshot(partitions, List.of()));
        }
    }

    @Override
    protected boolean actOnStreamRegistrationRequest(IEndPoint ep, String stream) {
        ServerEndPoint socket = (ServerEndPoint) ep;
        // Users missing from the server's config are not signed in.
        if (socket.getData("config") == null || !accessChecker.canConnect(socket)) {
            return false;
        }
        if (counted.add(ep)) {
            socketCounter.add((String) socket.getData("scope"), (String) socket.getData("username"), ep);
        }
        return true;
    }

    @Override
    protected void startPublishing(IEndPoint ep, String stream) {
        NetworkDispatcher disp = dispatcherFactory.create(ep, stream);
        dispatchers.computeIfAbsent(ep, k -> new CopyOnWriteArrayList<>()).add(disp);
        synchronized (scp) {
            disp.dispatch(indicator(grp.FULLSNAPSHOT_START, null));
            publish(disp, null);
            disp.dispatch(indicator(grp.FULLSNAPSHOT_END, null));
        }
    }

    /**
     * Sends the snapshot the filter includes and registers the dispatcher for the deltas after
     * it. The caller holds the lock of the stream command processor.
     */
    void publish(NetworkDispatcher disp, IDataFilter filter) {
        DeltaOutgoing full = new DeltaOutgoing(grp.DATA_INSERT_MATCH, scp.getFSRepo(StreamCommandProcessor.MEMORY_AGGREGATED_STREAM).getSnapshot());
        DeltaOutgoing narrowed = filter == null ? full : full.narrow(filter);
        if (narrowed != null) {
            disp.dispatch(narrowed);
        }
        epgm.registerEPD(disp, filter);
    }

    DataMessageWrapper indicator(IMessageClass<?> type, Object payload) {
        return new DataMessageWrapper(new OutgoingImpl<>(payload, type));
    }

    /**
     * Answers a consumer's switch to a new filter on each of its streams: start, a reset of every
     * partition, the snapshot under the new filter, end; or fail when the filter is not valid.
     */
    void switchFilter(IEndPoint ep, FilterData filter) {
        List<Integer> ids = List.of(filter.getRequestId());
        List<NetworkDispatcher> targets = dispatchers.getOrDefault(ep, List.of());
        try {
            filter.validate();
        } catch (IllegalArgumentException e) {
            log.warn("Cannot switch {} to filter {}: {}", ep.getIdentifier(), filter.getRequestId(), e.getMessage());
            targets.forEach(disp -> disp.dispatch(indicator(grp.SWITCH_FILTER_FAIL, ids)));
            return;
        }
        for (NetworkDispatcher disp : targets) {
            synchronized (scp) {
                disp.dispatch(indicator(grp.SWITCH_FILTER_START, ids));
                disp.dispatch(new DeltaOutgoing(grp.DATA_RESET, new IndexedSnapshot(
                        scp.getFSRepo(StreamCommandProcessor.MEMORY_AGGREGATED_STREAM).getPartitions(), List.of())));
                publish(disp, filter);
                disp.dispatch(indicator(grp.SWITCH_FILTER_END, ids));
            }
        }
    }

    @Override
    protected void actOnEndPointDiscontinued(IEndPoint ep) {
        List<NetworkDispatcher> gone = dispatchers.remove(ep);
        if (gone != null) {
            gone.forEach(epgm::deregisterEPD);
        }
        if (counted.remove(ep)) {
            ServerEndPoint socket = (ServerEndPoint) ep;
            socketCounter.remove((String) socket.getData("scope"), (String) socket.getData("username"), ep);
        }
    }

    @Override
    protected boolean actOnStreamDeRegistrationRequest(IEndPoint ep, String stream) {
        return true;
    }

    @Override
    public SportsFeedMessageGroup getMessageGroup() {
        return grp;
    }

    @Override
    public IInProcessor getInProcessor() {
        return inProcessor;
    }

    @Override
    public IOutProcessor getOutProcessor() {
        return outProcessor;
    }

    /**
     * What consumers send: switch-filter requests and keep-alives.
     */
    class InProcessor implements IInProcessor {
        public void process(MessageWrapper message) throws Exception {
            if (message.getMessageClass() == grp.SWITCH_FILTER) {
                switchFilter(message.getEndPoint(), (FilterData) message.msg());
            } else {
                log.debug("Keep-alive from {}", message.getEndPoint().getIdentifier());
            }
        }

        public IMessageGroup messageGroup() {
            return grp;
        }

        public void onRegistered(IEndPoint endPoint) {
        }

        public void onDeregistered(IEndPoint endPoint) {
        }
    }

    /**
     * Sending is done by the dispatchers; nothing is added on the way out.
     */
    class OutProcessor implements IOutProcessor {
        public void process(MessageWrapper message) throws Exception {
        }

        public IMessageGroup messageGroup() {
            return grp;
        }

        public void onRegistered(IEndPoint endPoint) {
        }

        public void onDeregistered(IEndPoint endPoint) {
        }
    }
}
