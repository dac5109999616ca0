/*
 * An instance built through the injected constructor serves as a template. The package-private
 * copy constructor shares the template's repository, dispatcher factory and group manager, and
 * adds a match class and an optional filter. Each registered handler gets its own
 * MemoryDispatcher, held in the handlers map so that unregister and cleanUp can later deregister
 * it from the group manager. A filter that is runnable and also dispatches filter events is
 * registered on setFilter, and deregistered on cleanUp or when a filter update event replaces it.
 */
package almerix.lib.sports.client;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.ISnapshot;
import almerix.lib.feed.core.Snapshot;
import almerix.lib.sports.core.FSRepo;
import almerix.lib.sports.dispatch.IEndPointDispatcher;
import almerix.lib.sports.dispatch.IEndPointGroupManager;
import almerix.lib.sports.receive.StreamCommandProcessor;
import almerix.model.IDataFilter;
import almerix.model.IFilterEvent;
import almerix.model.IFilterEventDispatcher;
import almerix.model.IFilterEventListener;
import almerix.model.filter.FilterableSnapshot;
import almerix.model.filter.event.FilterRequestUpdateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link FeedView} is an in-memory feed of live events. It provides a feed much like a
 * View in SQL. It's the conduit which connects subscribers to the feed state. Subscribers can
 * individually register on the view or get a snapshot of the state to query individual records.
 *
 * @param <M> the type of match exposed by this view
 */
public class FeedView<M extends IBetMatch> implements IFilterEventListener {

	
	private static Logger log = LoggerFactory.getLogger(FeedView.class);

	private FSRepo fsRepo;

	private MemoryDispatcherFactory factory;

	private IEndPointGroupManager epgm;

	private IDataFilter filter;

	private Class<M> matchClass;

	/**
	 * Maps each handler to the dispatcher created for it, so that the same dispatcher can be
	 * deregistered later.
	 */
	Map<DeltaEventHandler, IEndPointDispatcher> handlers;

	@Inject
	public FeedView(IEndPointGroupManager manager, MemoryDispatcherFactory factory, StreamCommandProcessor scp)
	{
		this.factory = factory;
		// Every view reads from the repository of the memory-aggregated stream.
		this.fsRepo = scp.getFSRepo(StreamCommandProcessor.MEMORY_AGGREGATED_STREAM);
		this.epgm = manager;
		this.handlers = new HashMap<>();
	}

	FeedView(FeedView<?> view, IDataFilter filter, Class<M> clazz)
	{
		this.factory = view.factory;
		this.fsRepo = view.fsRepo;
		this.epgm = view.epgm;
		this.handlers = new HashMap<>();
		// A null filter leaves the view unfiltered, and snapshot then returns a plain Snapshot.
		if(filter != null)
		{
			setFilter(filter);
		}
		this.matchClass = clazz;
	}

	protected void setFilter(IDataFilter filter)
	{
		this.filter = filter;
		// Only a filter that is both runnable and an event dispatcher is registered; any other
		// filter is stored but sends no events to this view.
		if(filter.isRunnable() && filter instanceof IFilterEventDispatcher )
			registerDispatcher((IFilterEventDispatcher) filter);
	}


	public void cleanUp()
	{
		// The keys are copied first because unregister removes entries from the map being walked.
		Collection<DeltaEventHandler> registeredHandlers = new ArrayList<>(handlers.keySet());
		registeredHandlers.stream().forEach(handler -> unregister(handler));
		if(filter != null && filter.isRunnable() && filter instanceof IFilterEventDispatcher )
			deregisterDispatcher((IFilterEventDispatcher) filter);

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ISnapshot<M> snapshot() {
		try
		{
			// Keeps only matches that are instances of matchClass; the raw cast lets the filtered
			// list pass as a Collection<M>.
			Collection<M> matches = (Collection) fsRepo.getSnapshot().matches().parallelStream().filter(match -> matchClass.isInstance(match)).collect(Collectors.toList());

			if(filter == null)
				return new Snapshot(matches);
			else
				return new FilterableSnapshot(matches, this.filter);
		}
		catch(Exception exp)
		{
			// Any failure while building the snapshot is logged and turned into a null return, so
			// callers must check for null.
			log.error("Exception while getting feedview snapshot", exp);
			return null;
		}
	}

	public <E extends IBetEvent, R extends IBetRecord> void register(
			DeltaEventHandler<M, E, R> listener) {
		// A duplicate registration is logged and ignored, and the first dispatcher is kept.
		if(handlers.containsKey(listener))
		{
			log.error("Handler already registered.");
			return;
		}
		@SuppressWarnings({ "unchecked", "rawtypes" })
		MemoryDispatcher<M> disp = (MemoryDispatcher<M>) factory.createEPD((DeltaEventHandler) listener);
		disp.setMatchClass(matchClass);
		// The current filter is passed at registration; a later filter change through
		// handlerFilterEvent does not register existing dispatchers again.
		epgm.registerEPD(disp, filter);
		handlers.put(listener, disp);
	}


	public <E extends IBetEvent, R extends IBetRecord> void unregister(
			DeltaEventHandler<M, E, R> listener) {
		// Removing a handler that was never registered returns null and does nothing.
		IEndPointDispatcher disp = handlers.remove(listener);
		if(disp != null)
		{
			epgm.deregisterEPD(disp);
		}

	}
	
	@Subscribe
	public void handlerFilterEvent(IFilterEvent event)
	{
		// Filter events of any other type are ignored.
		if (!(event instanceof FilterRequestUpdateEvent))
		{
			return;
		}
		
		FilterRequestUpdateEvent filterRequestUpdateEvent = (FilterRequestUpdateEvent)event;
		IDataFilter oldFilter = filterRequestUpdateEvent.getOldFilter();
		// The old filter is deregistered only under the same runnable-and-dispatcher test used
		// when it was registered. The new filter then goes through setFilter, which calls
		// isRunnable on it and so needs it to be non-null.
		if(oldFilter.isRunnable() && oldFilter instanceof IFilterEventDispatcher )
			deregisterDispatcher((IFilterEventDispatcher) oldFilter);
		
		IDataFilter newFilter = filterRequestUpdateEvent.getNewFilter();
		setFilter(newFilter);	
	}

	public IDataFilter getFilter()
	{
		return filter;
	}

}
