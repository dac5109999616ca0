/*
 * Builds MemoryDispatcher instances that all share the injected message group and executor. Only
 * the handler differs per call, and the match class is left for the caller to set.
 */
package almerix.lib.sports.client;

import com.google.inject.Inject;

import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.sports.core.SportsFeedMessageGroup;

public class MemoryDispatcherFactory {
	final SportsFeedMessageGroup grp;
	final ScheduledExecutorService executor;

	@Inject
	public MemoryDispatcherFactory(SportsFeedMessageGroup grp, ScheduledExecutorService executor) {
		this.grp = grp;
		this.executor = executor;
	}

	@SuppressWarnings("rawtypes")
	public <M extends IBetMatch> MemoryDispatcher<M> createEPD(DeltaEventHandler handler) {
		return new MemoryDispatcher<>(grp, executor, handler);
	}
}
