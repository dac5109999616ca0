/*
 * Wires a subscriber, an inbound event handler and a feed-view template into one client, which the
 * caller starts with start() and queries through views. The constructor attaches a logging
 * listener and the event handler to the subscriber, applies the configured filter as an initial
 * filter, registers itself as a delta handler on the template, and starts TTL checks on the
 * inbound processor. A later filter change returns a future. That future completes true once every
 * request id produced by the change has reported a switch start, and completes false as soon as
 * any one of them reports a failure. Two concurrent maps link the ids to futures and the futures
 * to their pending ids.
 */
package almerix.lib.sports.client;

import com.google.inject.Inject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.module.subscriber.ISubscriber;
import almerix.lib.delivery.module.subscriber.StreamId;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStopEvent;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.sports.codec.FilterData;
import almerix.lib.sports.receive.InEndPointEventHandler;
import almerix.lib.sports.receive.SportsFeedInConfig;
import almerix.lib.sports.receive.SportsFeedInProcessor;
import almerix.model.IDataFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SportsFeedClient   implements InternalDeltaEventHandler<IBetMatch, IBetEvent, IBetRecord>  {
	
	private static Logger log = LoggerFactory.getLogger(SportsFeedClient.class);

	private ISubscriber subscriber;
	
	private InEndPointEventHandler eventHandler;

	private SportsFeedInConfig config;

	private FeedView<IBetMatch> viewTemplate;

	/**
	 * Synchronized set tracking the views handed out by view() until removeView drops them.
	 */
	private Set<FeedView<?>>  createdViews;
	
	/**
	 * Maps each pending request id to the future of the filter change that produced it.
	 */
	private Map<Integer, CompletableFuture<Boolean>> switchFilterResults;
	/**
	 * Maps each pending future to the ids it still waits for.
	 */
	private Map<CompletableFuture<Boolean>, Set<Integer>> switchFilterIds;

	@Inject
	public SportsFeedClient(ISubscriber subscriber, SportsFeedInConfig config,
			FeedView<IBetMatch> viewTemplate, InEndPointEventHandler eventHandler,
			SportsFeedInProcessor inProcessor, ScheduledExecutorService executor) {

		this.subscriber = subscriber;

		this.config = config;
		this.viewTemplate = viewTemplate;
		attachDefaultListener();
		this.eventHandler = eventHandler;
		// The eventHandler field must be assigned before this call, because configureEventHandler
		// reaches the handler through the field.
		configureEventHandler(eventHandler);

		this.createdViews = Collections.synchronizedSet(new HashSet<FeedView<?>>());

		// Registers this client as a delta handler on the template view.
		this.viewTemplate.register(this);

		switchFilterResults = new ConcurrentHashMap<>();
		switchFilterIds = new ConcurrentHashMap<>();

		subscriber.attachMessageGroupProcessor(inProcessor);
		inProcessor.startTTLVerification(executor);
	}


	private void attachDefaultListener()
	{
		subscriber.attachListener(new IEndPointListener() {

			@Override
			public void onEvent(EPEvent event) {
				eventListener(event);
			}
		});
	}

	private void eventListener(EPEvent event)
	{
		// Only logs: start, error and stop events are logged once per stream, and any other event
		// is logged once.
		if(event instanceof ConsumptionStartEvent)
		{
			ConsumptionStartEvent startEvent = (ConsumptionStartEvent)event;

			for(StreamId streamId : startEvent.getStreams())
			{
				log.trace("ConsumptionStartEvent for streams {} from {} ", streamId.getIdentifier(), event.getEndpoint().getIdentifier());
			}
		}
		else if(event instanceof ConsumptionErrorEvent)
		{
			ConsumptionErrorEvent errorEvent = (ConsumptionErrorEvent)event;
			for(StreamId streamId : errorEvent.getStreams())
			{
				log.error("ConsumptionErrorEvent for stream {} ", streamId.getIdentifier());
			}
		}
		else if(event instanceof ConsumptionStopEvent)
		{
			ConsumptionStopEvent stopEvent = (ConsumptionStopEvent)event;
			for(StreamId streamId : stopEvent.getStreams())
			{
				log.trace("ConsumptionStopEvent for stream {} ", streamId.getIdentifier());
			}
		}
		else
		{
			log.trace("Received event {} from {}", event, event.getEndpoint().getIdentifier());
		}
	}


	private void configureEventHandler(InEndPointEventHandler eventHandler)
	{

		subscriber.attachListener(eventHandler);
		// The configured filter is applied as an initial filter, which completes at once and
		// tracks no request ids.
		setUpStreamFilter(config.getFilterData(), true);
		if(config.isExcludeRateId())
		{
			this.eventHandler.excludeRateId();
		}
	}

	public CompletableFuture<Boolean> setUpStreamFilter(FilterData filterData)
	{
		// The change counts as initial while the handler has no stream sources yet.
		return setUpStreamFilter(filterData, this.eventHandler.getStreamSources().isEmpty());
	}


	public CompletableFuture<Boolean> setUpStreamFilter(FilterData filterData, boolean initialFilter)
	{
		if(initialFilter)
		{
			// An initial filter is applied directly and yields a future that has already completed
			// with true.
			eventHandler.updateFilter(filterData, true);
			CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
			result.complete(true);
			return result; //immediately success
		}

		// A non-initial update returns the request ids whose switch results later arrive through
		// onSwitchFilterStart and onSwitchFilterFail.
		Set<Integer> requestIds = eventHandler.updateFilter(filterData, false);

		CompletableFuture<Boolean> switchFilterResult = new CompletableFuture<Boolean>();

		// All ids from one update share one future. For example, ids 7 and 8 both map to future F,
		// and F maps to {7, 8}.
		for(Integer requestId : requestIds)
		{
			switchFilterResults.put(requestId, switchFilterResult);
		}

		switchFilterIds.put(switchFilterResult, requestIds);

		return switchFilterResult;

	}

	@Override
	public void onSwitchFilterFail(int requestId) {
		// The id -1 and ids that are not tracked, such as ids of an update that has already
		// resolved, are ignored.
		if(requestId!= -1 && switchFilterResults.containsKey(requestId))
		{
			CompletableFuture<Boolean> current = switchFilterResults.remove(requestId);
			// One failure fails the whole update: the future completes false and the sibling ids
			// are dropped, so later callbacks for them are ignored.
			current.complete(false);
			
			Set<Integer> requestIds = switchFilterIds.remove(current);
			for(int existingId : requestIds)
			{
				switchFilterResults.remove(existingId);
			}
		}

	}

	@Override
	public void onSwitchFilterStart(int requestId) {
		if(requestId!= -1 && switchFilterResults.containsKey(requestId))
		{
			CompletableFuture<Boolean> current = switchFilterResults.remove(requestId);
			// With F waiting for {7, 8}, a start for 7 leaves {8}; a start for 8 then empties the
			// set, completes F with true and removes F.
			Set<Integer> requestIds = switchFilterIds.get(current);
			// Mutates the set held in switchFilterIds, which is the same object that updateFilter
			// returned.
			requestIds.remove(requestId);
			if(requestIds.isEmpty())
			{
				current.complete(true);
				switchFilterIds.remove(current);
			}
		}

	}

	public ISubscriber getSubscriber() {
		return subscriber;
	}

	public void start()
	{
		// Consumption begins only here; constructing the client does not start it.
		getSubscriber().startConsuming();
	}

	public <M extends IBetMatch> FeedView<M> view(Class<M> clazz)
	{
		return view(null, clazz);
	}

	public <M extends IBetMatch> FeedView<M> view(IDataFilter filter, Class<M> clazz)
	{
		// Each view shares the template's repository, factory and group manager.
		FeedView<M> newView = new FeedView<M>(viewTemplate, filter, clazz);
		this.createdViews.add(newView);
		return newView;
	}

	public <M extends IBetMatch> void removeView(FeedView<M> view)
	{
		// Deregisters the view's dispatchers and filter before dropping the view from the tracked
		// set.
		view.cleanUp();
		createdViews.remove(view);
	}

	public Map<CompletableFuture<Void>, IEndPoint> sendKeepAlive()
	{
		// A timeout of 0 is passed straight to the event handler, which decides what it means.
		return sendKeepAlive(0);
	}
	
	public Map<CompletableFuture<Void>, IEndPoint> sendKeepAlive(long timeOut)
	{
		return this.eventHandler.sendKeepAlive(timeOut);
	}
}
