package almerix.lib.sports.client;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;

/**
 * Also told how the sources answered a filter switch, by request id.
 */
public interface InternalDeltaEventHandler<M extends IBetMatch, E extends IBetEvent, R extends IBetRecord> extends DeltaEventHandler<M, E, R> {
	void onSwitchFilterStart(int requestId);

	void onSwitchFilterFail(int requestId);
}
