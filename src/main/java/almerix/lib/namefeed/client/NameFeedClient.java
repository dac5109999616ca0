/*
 * Receives name feed messages from a subscriber, keeps the per-stream NameRecords in a
 * NameFeedStore and notifies registered callbacks. The constructor attaches this object to the
 * subscriber as both message group processor and endpoint listener, and start tells the subscriber
 * to begin consuming. Reset messages clear a stream and refresh messages renew its expiry stamp.
 * NameFeedSet messages either merge records in or remove them by original event id, depending on
 * their message class. After each store change, the matching handler list is called with the
 * stream name and records.
 */
package almerix.lib.namefeed.client;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.module.subscriber.ISubscriber;
import almerix.lib.namefeed.NameFeedStore;
import almerix.lib.namefeed.NameRecord;
import almerix.lib.namefeed.codec.NameDeleteMessageClass;
import almerix.lib.namefeed.codec.NameFullMessageClass;
import almerix.lib.namefeed.datastructure.NameFeedSet;
import almerix.lib.namefeed.datastructure.NameRefresh;
import almerix.lib.namefeed.datastructure.NameReset;
import almerix.lib.namefeed.message.NameFeedMessageGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton scope yields one client per Guice injector.
 */
@Singleton
public class NameFeedClient implements IMessageGroupProcessor, IEndPointListener {

    final NameFeedStore store;
    private static Logger log = LoggerFactory.getLogger(NameFeedClient.class);
    /**
     * Callbacks run in registration order; copy-on-write lists let handlers be added while a
     * dispatch is iterating.
     */
    final List<BiConsumer<String, Collection<NameRecord>>> fullNameFeedHandler = new CopyOnWriteArrayList<>();
    final List<BiConsumer<String, Collection<NameRecord>>> deleteNameFeedHandler = new CopyOnWriteArrayList<>();
    final List<BiConsumer<String, Collection<NameRecord>>> resetNameFeedHandler = new CopyOnWriteArrayList<>();
    final List<BiConsumer<String, Collection<NameRecord>>> refreshNameFeedHandler = new CopyOnWriteArrayList<>();

    final ISubscriber delivery;
    final NameFeedMessageGroup msgGroup;

    @Inject
    public NameFeedClient(ISubscriber delivery, NameFeedMessageGroup msgGroup, NameFeedStore store) {
        this.delivery = delivery;
        this.msgGroup = msgGroup;
        this.delivery.attachMessageGroupProcessor(this);
        this.delivery.attachListener(this);
        this.store = store;
    }

    public void onStreamFullNameFeed(BiConsumer<String, Collection<NameRecord>> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }
        fullNameFeedHandler.add(handler);

    }

    public void onStreamDeleteNameFeed(BiConsumer<String, Collection<NameRecord>> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }
        deleteNameFeedHandler.add(handler);
    }

    public void onStreamResetNameFeed(BiConsumer<String, Collection<NameRecord>> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }
        resetNameFeedHandler.add(handler);
    }

    public void onStreamRefreshNameFeed(BiConsumer<String, Collection<NameRecord>> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }
        refreshNameFeedHandler.add(handler);
    }

    @Override
    public void start() {
        /*
         * Start consuming
         */
        delivery.startConsuming();
    }

    @Override
    public void stop() {

    }

    @Override
    public void process(MessageWrapper mw) throws Exception {

        // Reset and refresh are checked first and return early, so they never reach the
        // NameFeedSet handling below; their handlers get an empty list, not the affected records.
        if(mw.msg() instanceof NameReset){
            NameReset resetMsg = (NameReset) mw.msg();
            log.debug("Reseting stream {}", resetMsg.getStream());
            store.reset(resetMsg.getStream());
            emitResetNameFeed(resetMsg.getStream(), new ArrayList<>());
            return;
        }

        if(mw.msg() instanceof NameRefresh){
            NameRefresh refreshMsg = (NameRefresh) mw.msg();
            log.debug("Refreshing stream {}", refreshMsg.getStream());
            // This stamp is what makes the store's minute check eligible to expire the stream if
            // no further refresh arrives within three minutes.
            store.updateTTLMap(refreshMsg.getStream());
            emitRefreshNameFeed(refreshMsg.getStream(), new ArrayList<>());
            return;
        }

        if(!(mw.msg() instanceof NameFeedSet)){
            log.error("Received unknown message "+mw.msg());
            return;
        }

        NameFeedSet msg = (NameFeedSet) mw.msg();
        String stream = msg.getStreamName();

        IMessageClass<?> msgCls = mw.getMessageClass();

        // An absent or empty stream gets a fresh map through put. Otherwise records are merged
        // into the live map, overwriting equal ids and keeping the rest: stored {A,B} plus message
        // {B',C} gives {A,B',C}. A full message never removes records it omits.
        if (msgCls instanceof NameFullMessageClass){
            if (store.get(stream).isEmpty()) {
                store.put(stream, msg.getNameFeedRecords());
                msg.getNameFeedRecords().stream()
                    .forEach(name -> log.debug("Inserting name feed {}_{}_{}_{}_{}_{}_{} Stream : {}", name.getSource(), name.getOriginalEventId(), name.getLeague(), 
                        name.getHost(), name.getGuest(), name.getOddType(), name.getSportType(), stream));
            }

            else {
                msg.getNameFeedRecords().stream().forEach(name -> {
                    // getStore returns the live map, so this write bypasses the store's
                    // synchronized methods.
                    store.getStore(stream).put(name.getOriginalEventId(), name);

                    log.debug("Inserting name feed {}_{}_{}_{}_{}_{}_{} Stream : {}", name.getSource(), name.getOriginalEventId(), name.getLeague(), 
                        name.getHost(), name.getGuest(), name.getOddType(), name.getSportType(), stream);
                });
            }
            // Handlers receive the records from the message, not the merged stream contents.
            emitFullNameFeed(stream, msg.getNameFeedRecords());
        }

        if (msgCls instanceof NameDeleteMessageClass){
            msg.getNameFeedRecords().stream().forEach(name -> {
                // When the stream is missing or empty, each record is logged and skipped, yet the
                // delete handlers below still receive every record in the message.
                if(store.getStore(stream) == null || store.getStore(stream).size() == 0){
                    
                    if(store.getStore(stream) == null)
                        log.error("Store does not contain stream, Stream: {}", stream);

                    log.error("Deleting name from a empty map!");
                    return;
                }

                // Removing an id that is not present has no effect.
                store.getStore(stream).remove(name.getOriginalEventId());
                log.debug("Deleting name feed {}_{}_{}_{}_{}_{} Stream : {}", name.getSource(), name.getOriginalEventId(), name.getLeague(), 
                    name.getHost(), name.getGuest(), name.getOddType(), stream);
            });
            emitDeltaNameFeed(stream, msg.getNameFeedRecords());
        }       
    }

    private void print(NameFeedSet msg){
        msg.getNameFeedRecords().stream().forEach(r -> log.debug(msg.getSportType()+" "+r.getOriginalEventId()+" "+msg.getSource()+" "+r.getLeague()+" "+r.getHost()+" "+r.getGuest()));
    }


    public Map<String, Map<String, NameRecord>> getFullSnapshot(){
        return store.getFullSnapshot();
    }

    /**
     * If a callback throws, the later callbacks are skipped and the exception leaves process.
     */
    void emitFullNameFeed(String stream, Collection<NameRecord> nameFeed) {
        fullNameFeedHandler.stream().forEach(cb -> cb.accept(stream, nameFeed));
    }

    void emitDeltaNameFeed(String stream, Collection<NameRecord> nameFeed) {
        deleteNameFeedHandler.stream().forEach(cb -> cb.accept(stream, nameFeed));
    }

    void emitResetNameFeed(String stream, Collection<NameRecord> nameFeed) {
        resetNameFeedHandler.stream().forEach(cb -> cb.accept(stream, nameFeed));
    }

    void emitRefreshNameFeed(String stream, Collection<NameRecord> nameFeed) {
        refreshNameFeedHandler.stream().forEach(cb -> cb.accept(stream, nameFeed));
    }

    @Override
    public IMessageGroup messageGroup() {
        return msgGroup;
    }

    @Override
    public void onDeregistered(IEndPoint endPoint) {

    }

    @Override
    public void onEvent(EPEvent event) {

    }

    @Override
    public void onRegistered(IEndPoint endPoint) {

    }
}
