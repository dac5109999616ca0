/*
 * Singleton delivery engine that keeps one snapshot of name records per stream in a NameFeedStore
 * and pushes changes to endpoints consuming that stream. Records arrive two ways: callbacks
 * registered on the optional NameFeedClient (full, delete, reset, refresh), which change the store
 * and forward the same records, and put(), which replaces a stream's snapshot, diffs old against
 * new with DeltaGenerator and sends refresh, full and delete messages. A fair lock taken through
 * freezeSnapshot/unFreezeSnapshot serializes put() with startPublishing, which greets a new
 * consumer with a reset and the current snapshot. Configured streams are advertised at startup and
 * readjusted on consumption start and error events.
 */
package almerix.lib.namefeed;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.metainfo.StreamNameCode;
import almerix.lib.delivery.module.subscriber.StreamId;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.namefeed.client.NameFeedClient;
import almerix.lib.namefeed.config.NameFeedConfig;
import almerix.lib.namefeed.datastructure.NameFeedSet;
import almerix.lib.namefeed.datastructure.NameRefresh;
import almerix.lib.namefeed.datastructure.NameReset;
import almerix.lib.namefeed.message.NameFeedMessageGroup;
import almerix.service.delivery.AbstractProcessingEngine;
import almerix.service.delivery.IInProcessor;
import almerix.service.delivery.IOutProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NameFeedServer extends AbstractProcessingEngine {
    Logger log = LoggerFactory.getLogger(getClass());
    private NameFeedMessageGroup msgGroup;
    private NameFeedInProcessor inProcessor;
    private NameFeedOutProcessor outProcessor;
    private StreamNameCode streamNameCode;
    private DeltaGenerator deltaGen;
    /**
     * Shared per-stream state: get returns a stream's map, getStore the map edited in place, put
     * swaps in a snapshot and returns the previous one.
     */
    final NameFeedStore serverStore;
    // Fair ReentrantLock
    private ReentrantLock lock = new ReentrantLock(true);
    final NameFeedClient client;
    private NameFeedConfig nameFeedConf;

    // To enforce Guice set-up class, this ensure inprocessor are injected into the server
    @Inject
    public NameFeedServer(NameFeedMessageGroup msgGroup, NameFeedInProcessor inProcessor, NameFeedOutProcessor outProcessor, StreamNameCode strCode, DeltaGenerator generator, NameFeedClient client, NameFeedConfig nameFeedConf, NameFeedStore store) {
        this.msgGroup = msgGroup;
        this.inProcessor = inProcessor;
        this.outProcessor = outProcessor;
        this.streamNameCode = strCode;
        this.deltaGen = generator;
        this.nameFeedConf = nameFeedConf;
        this.client = client;
        this.serverStore = store;

        // Without a client the store changes only through put(). The four handlers are attached
        // before start() so they are in place when the client begins delivering.
        if (this.client != null) {
            log.debug("Creating server with name feed client");
            this.client.onStreamFullNameFeed(this::handlerFullMessage);
            this.client.onStreamDeleteNameFeed(this::handlerDeleteMessage);
            this.client.onStreamResetNameFeed(this::handlerResetMessage);
            this.client.onStreamRefreshNameFeed(this::handlerRefreshMessage);
            this.client.start();
        } else {
            log.debug("Creating server without name feed client");
        }
    }

    /**
     * Advertises each configured stream at the configured level, then attaches a listener so later
     * consumption events add or withdraw advertisements.
     */
    private void doAdvertisement() {
        // NOTE: We only advertise the streams specified in the config at startup
        this.nameFeedConf.getStreamName().forEach(
                streamName -> this.getAdvertiser().advertise(this.msgGroup.id(), streamName, this.nameFeedConf.getLevel())
        );
        this.getSubscriber().attachListener(new IEndPointListener() {
            @Override
            public void onEvent(EPEvent event) {
                NameFeedServer.this.reAdvertise(event);
            }
        });

    }

    /**
     * Only events for this engine's message group matter: a start event advertises each listed
     * stream again at the current level, an error event removes it, and other event types are
     * ignored.
     */
    private void reAdvertise(EPEvent event) {
        if (event instanceof ConsumptionStartEvent)
        {
            ConsumptionStartEvent startEvent = (ConsumptionStartEvent)event;
            for(StreamId streamId : startEvent.getStreams())
            {
                if (streamId.group == msgGroup.id())
                {
                    int level = nameFeedConf.getLevel();
                    this.log.info("Adding advertisement {} {} {}", streamId.group, streamId.stream, level);
                    getAdvertiser().advertise(streamId.group, streamId.stream, level);
                }
            }
        }
        else if(event instanceof ConsumptionErrorEvent)
        {
            ConsumptionErrorEvent errorEvent = (ConsumptionErrorEvent)event;
            for(StreamId streamId : errorEvent.getStreams())
            {
                if (streamId.group == this.msgGroup.id()) {
                    this.log.info("Removing advertisement {} {}", streamId.group, streamId.stream);
                    this.getAdvertiser().remove(streamId.group, streamId.stream);
                }
            }
        }
    }

    /**
     * Endpoints are looked up before the store changes. An empty stream takes the batch as its
     * whole snapshot; otherwise records are merged one by one keyed by original event id,
     * overwriting equal ids. Consumers receive only the incoming batch, not the merged snapshot.
     */
    public void handlerFullMessage(String stream, Collection<NameRecord> nameFeed) {
        Set<IEndPoint> endpoints = getStreamRegistry().getConsumingEndPoints(getMessageGroup().id(), stream);
        if (this.serverStore.get(stream).isEmpty()) {
            this.serverStore.put(stream, nameFeed);
            nameFeed.stream().forEach(name -> log.debug("Server Inserting name feed {}_{}_{}_{}_{}_{} Stream : {}", name.getSource(), name.getOriginalEventId(), name.getLeague(), name.getHost(), name.getGuest(), name.getOddType(), stream));
        } else {
            nameFeed.stream().forEach(name -> {
                this.serverStore.getStore(stream).put(name.getOriginalEventId(), name);
                log.debug("Server Inserting name feed {}_{}_{}_{}_{}_{} Stream : {}", name.getSource(), name.getOriginalEventId(), name.getLeague(), name.getHost(), name.getGuest(), name.getOddType(), stream);
            });
        }
        endpoints.stream().forEach(socket -> sendFullMessage(nameFeed, stream, this.nameFeedConf.getLevel(), socket));
    }

    /**
     * Removes each record's id from the stream's map. If the map is already empty, that record is
     * skipped with an error log (the return leaves the lambda only), yet the whole batch is still
     * forwarded as a delete.
     */
    public void handlerDeleteMessage(String stream, Collection<NameRecord> nameFeed) {
        Set<IEndPoint> endpoints = getStreamRegistry().getConsumingEndPoints(getMessageGroup().id(), stream);
        nameFeed.stream().forEach(name -> {
            if (this.serverStore.getStore(stream).size() == 0) {
                log.error("Deleting name from a empty map!");
                return;
            }
            this.serverStore.getStore(stream).remove(name.getOriginalEventId());
            log.debug("Server Deleting name feed {}_{}_{}_{}_{}_{} Stream : {}", name.getSource(), name.getOriginalEventId(), name.getLeague(), name.getHost(), name.getGuest(), name.getOddType(), stream);

        });
        endpoints.stream().forEach(socket -> sendDeleteMessage(nameFeed, stream, this.nameFeedConf.getLevel(), socket));

    }

    /**
     * The incoming records are not used; the stream is reset in the store and every consumer is
     * sent a reset.
     */
    public void handlerResetMessage(String stream, Collection<NameRecord> nameFeed) {
        log.debug("Server Reseting stream {}", stream);
        this.serverStore.reset(stream);
        Set<IEndPoint> endpoints = getStreamRegistry().getConsumingEndPoints(getMessageGroup().id(), stream);
        endpoints.stream().forEach(socket -> sendReset(stream, this.nameFeedConf.getLevel(), socket));
    }

    /**
     * Refreshes the stream's TTL entry and tells consumers; the records are not used.
     */
    public void handlerRefreshMessage(String stream, Collection<NameRecord> nameFeed) {
        log.debug("Server Refreshing stream {}", stream);
        this.serverStore.updateTTLMap(stream);
        Set<IEndPoint> endpoints = getStreamRegistry().getConsumingEndPoints(getMessageGroup().id(), stream);
        endpoints.stream().forEach(socket -> sendRefresh(stream, this.nameFeedConf.getLevel(), socket));
    }

    /**
     * Replaces a stream's snapshot and returns the previous records. The stream name is derived
     * from the partition key; names missing from the configured list return an empty list and
     * leave the store untouched.
     */
    public Collection<NameRecord> put(PartitionKey stream, Collection<NameRecord> namefeedrecord, int level) {
        // Valid stream name(s) defined in config
        List<String> streams = nameFeedConf.getStreamName();
        String streamName = NameFeedSet.getStreamName(stream.toString());
        // Assert that the stream name must be valid
        if (!streams.contains(streamName)) {
            return new ArrayList<>();
        }
        // update TTL

        this.serverStore.updateTTLMap(streamName);

        // let's just freeze the complete snapshot for now
        this.freezeSnapshot("");

        // The lock is already held here, so it is released before throwing; the TTL has already
        // been updated by then.
        if (level < 0) {
            this.unFreezeSnapshot("");
            throw new IllegalArgumentException("Stream level must be at least 0");
        }

        try {
            // The configured level is overwritten, so later sends from the client handlers and
            // startPublishing use this value too.
            nameFeedConf.setLevel(level);

            // subtract set, find new matches
            log.debug("Number of name feed record : {} , Stream : {}", namefeedrecord.size(), streamName);
            // The previous and the current map are both taken while the lock is held, so the delta
            // sees one consistent swap.
            Map<String, NameRecord> prev = serverStore.put(streamName, namefeedrecord);
            Map<String, NameRecord> curr = serverStore.get(streamName);

            Set<IEndPoint> endpoints = getStreamRegistry().getConsumingEndPoints(getMessageGroup().id(), streamName);

            log.debug("Endpoint size {}", endpoints.size());
            // Every consumer gets a refresh before the delta, even if nothing changed.
            endpoints.stream().forEach(socket -> sendRefresh(streamName, this.nameFeedConf.getLevel(), socket));

            if (namefeedrecord.size() == 0) {
                log.debug("No more matches");
            }

            //Generate delta based on previous snapshot.
            try {
                // E.g. prev {1,2}, new {2',3} with 2' changed sends full [3, 2'] then delete [1].
                // Any exception here is logged at debug and swallowed, so the previous snapshot is
                // still returned.
                DeltaMessages msg = deltaGen.generateDelta(streamName, prev, curr);
                // Endpoints are read again so consumers registered since the refresh also get the
                // delta.
                endpoints = getStreamRegistry().getConsumingEndPoints(getMessageGroup().id(), streamName);

                if (!msg.getFullDeltaMessage().isEmpty())
                    endpoints.stream().forEach(socket -> sendFullMessage(msg.getFullDeltaMessage(), streamName, level, socket));
                if (!msg.getDeleteMessage().isEmpty())
                    endpoints.stream().forEach(socket -> sendDeleteMessage(msg.getDeleteMessage(), streamName, level, socket));
            } catch (Exception e) {
                log.debug(e.getMessage() + " | " + Arrays.asList(e.getStackTrace()));
            }

            return prev.values();
        } finally {
            // Unfreeze lock, also when the store or the registry throws
            this.unFreezeSnapshot("");
        }

    }

    /**
     * Returns the values view of the stored map for the stream.
     */
    public Collection<NameRecord> get(String stream) {
        return serverStore.get(stream).values();

    }

    @Override
    public IInProcessor getInProcessor() {
        return this.inProcessor;
    }

    @Override
    public IMessageGroup getMessageGroup() {
        return this.msgGroup;
    }

    @Override
    public IOutProcessor getOutProcessor() {
        return this.outProcessor;
    }

    @Override
    public void onStartUp() {
        // Advertising starts only once the engine starts up.
        this.doAdvertisement();
    }


    @Override
    protected void actOnEndPointDiscontinued(IEndPoint ep) {

    }

    /**
     * Every deregistration request is accepted.
     */
    @Override
    protected boolean actOnStreamDeRegistrationRequest(IEndPoint ep, String stream) {
        // to reject a consumption request return false, e.g. if a stream name is not supported
        return true;
    }

    /**
     * Every registration request is accepted, whatever the stream name.
     */
    @Override
    protected boolean actOnStreamRegistrationRequest(IEndPoint ep, String stream) {
        // to reject a consumption request return false, e.g. if a stream name is not supported
        return true;
    }

    /**
     * Holding the lock keeps put() from swapping the snapshot between the reset and the full send.
     * The reset always goes out; the snapshot follows only when non-empty.
     */
    @Override
    protected void startPublishing(IEndPoint ep, String stream) {
        log.debug("Start publishing {}.. Available stream {}", stream, serverStore.getFullSnapshot().keySet().toString());
        this.freezeSnapshot("");
        sendReset(stream, this.nameFeedConf.getLevel(), ep);
        Collection<NameRecord> snapshot = get(stream);
        if (snapshot.isEmpty()) {
            log.debug("Cannot get full snapshot for stream {}.", stream);
        } else {
            sendFullMessage(snapshot, stream, this.nameFeedConf.getLevel(), ep);
        }
        this.unFreezeSnapshot("");
    }

    /**
     * One record's toString per line; trim drops the final newline.
     */
    String formatMatchResults(Collection<NameRecord> results) {
        StringBuilder sb = new StringBuilder();
        for (NameRecord result : results) {
            sb.append(result.toString() + "\n");
        }
        return sb.toString().trim();
    }

    /**
     * A repeated freeze on the same thread is only warned about and still locks, raising the hold
     * count.
     */
    public void freezeSnapshot(String streamName) {
        if (lock.getHoldCount() > 0) {
            log.warn("Lock already got by this thread.Call unlock multiple times", streamName);
        }
        lock.lock();
    }

    /**
     * Unlocking from a thread that holds no lock throws IllegalMonitorStateException, which is
     * logged here, not rethrown.
     */
    public void unFreezeSnapshot(String streamName) {
        try {
            lock.unlock();
        } catch (IllegalMonitorStateException ex) {
            log.error("Error while unfreezing lock ", ex);
        }
    }


    /**
     * A failed send is logged per endpoint, so one broken endpoint does not stop the callers'
     * forEach loops.
     */
    void sendReset(String stream, int level, IEndPoint socket) {
        MessageWrapper msg = new MessageWrapper(new NameReset(stream), msgGroup.EVENT_RESET_NAME);
        try {
            socket.send(msg);
        } catch (Exception e) {
            log.error("Failed to send reset " + stream + " name feed ", e);
        }
    }

    void sendRefresh(String stream, int level, IEndPoint socket) {
        log.error("Sending refresh " + stream);
        MessageWrapper msg = new MessageWrapper(new NameRefresh(stream), msgGroup.EVENT_REFRESH_NAME);
        try {
            socket.send(msg);
        } catch (Exception e) {
            log.error("Failed to send refresh " + stream + " name feed ", e);
        }
    }

    /**
     * The stream name is attached as meta information. An empty record collection is never sent;
     * only an info line is logged.
     */
    void sendFullMessage(Collection<NameRecord> records, String stream, int level, IEndPoint socket) {
        NameFeedSet payload = new NameFeedSet(stream, records);
        MessageWrapper msg = new MessageWrapper(payload, msgGroup.EVENT_FULL_NAME);
        msg.addMetaInformation(streamNameCode, stream);
        if (records.isEmpty()) {
            log.info("Empty full snapshot {}", stream);
        } else {
            try {
                socket.send(msg);
            } catch (Exception e) {
                log.error("Failed to send full message " + stream + " name feed ", e);
            }
        }
    }

    /**
     * Unlike full messages, deletes are sent even when the collection is empty.
     */
    void sendDeleteMessage(Collection<NameRecord> records, String stream, int level, IEndPoint socket) {
        NameFeedSet payload = new NameFeedSet(stream, records);
        MessageWrapper msg = new MessageWrapper(payload, msgGroup.EVENT_DELETE_NAME);
        msg.addMetaInformation(streamNameCode, stream);
        try {
            socket.send(msg);
        } catch (Exception e) {
            log.error("Failed to send delete message" + stream + " name feed ", e);
        }
    }

}
