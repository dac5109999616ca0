package almerix.lib.sports.receive;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.module.subscriber.events.ConsumptionEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;
import almerix.lib.sports.codec.FilterData;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.OutgoingImpl;

/**
 * Tracks the endpoints that started sending sports streams (the stream sources) and sends them
 * the filter: a new source gets the current one with request id -1, a switch gets a fresh id per
 * source.
 */
@Singleton
public class InEndPointEventHandler implements IEndPointListener {
    final SportsFeedMessageGroup grp;
    final Set<IEndPoint> streamSources = ConcurrentHashMap.newKeySet();
    final AtomicInteger lastRequestId = new AtomicInteger();
    volatile FilterData filter = new FilterData();
    volatile boolean excludeRateId;

    @Inject
    public InEndPointEventHandler(SportsFeedMessageGroup grp) {
        this.grp = grp;
    }

    @Override
    public void onEvent(EPEvent event) {
        if (event instanceof ConsumptionStartEvent && ofThisGroup((ConsumptionStartEvent) event) && streamSources.add(event.getEndpoint())) {
            send(event.getEndpoint(), -1);
        } else if (event instanceof ConsumptionErrorEvent && ofThisGroup((ConsumptionErrorEvent) event)) {
            streamSources.remove(event.getEndpoint());
        }
    }

    boolean ofThisGroup(ConsumptionEvent event) {
        return event.getStreams().stream().anyMatch(stream -> stream.group == grp.id());
    }

    public Set<IEndPoint> getStreamSources() {
        return streamSources;
    }

    /**
     * Makes the filter current. An initial filter goes to each source with request id -1;
     * otherwise each source gets a switch request, and the request ids are returned.
     */
    public Set<Integer> updateFilter(FilterData filterData, boolean initialFilter) {
        filter = filterData;
        Set<Integer> requestIds = new HashSet<>();
        for (IEndPoint source : streamSources) {
            int requestId = initialFilter ? -1 : lastRequestId.incrementAndGet();
            if (!initialFilter) {
                requestIds.add(requestId);
            }
            send(source, requestId);
        }
        return requestIds;
    }

    /**
     * From now on, filters sent ask the sources to leave rate ids out.
     */
    public void excludeRateId() {
        excludeRateId = true;
    }

    void send(IEndPoint source, int requestId) {
        FilterData request = new FilterData();
        request.setPartitions(filter.getPartitions());
        request.setExcludeRateId(filter.isExcludeRateId() || excludeRateId);
        request.setRequestId(requestId);
        source.send(new MessageWrapper(request, grp.SWITCH_FILTER));
    }

    /**
     * One keep-alive per source; each future completes once written, or fails when a timeout
     * (milliseconds, 0 for none) runs out first.
     */
    public Map<CompletableFuture<Void>, IEndPoint> sendKeepAlive(long timeOut) {
        Map<CompletableFuture<Void>, IEndPoint> sent = new HashMap<>();
        for (IEndPoint source : streamSources) {
            CompletableFuture<Void> written = source.send(new MessageWrapper(new OutgoingImpl<>(null, grp.KEEP_ALIVE), grp.KEEP_ALIVE));
            sent.put(timeOut > 0 ? written.orTimeout(timeOut, TimeUnit.MILLISECONDS) : written, source);
        }
        return sent;
    }
}
