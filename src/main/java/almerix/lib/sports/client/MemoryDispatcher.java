/*
 * A dispatcher named "MEMORY" that turns each outgoing message into handler callbacks.
 * Switch-filter status messages reach only an internal handler, one call per request id. A delta
 * message first gives a reset or restore callback for its partitions. It then walks every match,
 * event and record, calling the callback whose level and verb match the message type.
 */
package almerix.lib.sports.client;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.DataMessageWrapper;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.lib.sports.datastructure.OutgoingImpl;
import almerix.lib.sports.dispatch.AbstractComparableEPDispatcher;

/**
 * Calls a view's handler for the matches of the view's class (all, without one), and passes the
 * ids of switch-filter answers to an internal handler.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MemoryDispatcher<M extends IBetMatch> extends AbstractComparableEPDispatcher {
	// Raw type, so a handler of any generic arguments fits. The unchecked calls happen at each
	// callback.
	final DeltaEventHandler handler;
	// Null until setMatchClass is called. While null, every match passes the filter below.
	Class<M> matchClass;

	public MemoryDispatcher(SportsFeedMessageGroup grp, ScheduledExecutorService executor, DeltaEventHandler handler) {
		super("MEMORY", grp, executor);
		this.handler = handler;
	}

	public void setMatchClass(Class<M> matchClass) {
		this.matchClass = matchClass;
	}

	@Override
	public String id() {
		// The handler's identity hash keeps the ids of dispatchers on the same stream apart when
		// their handlers are different objects.
		return getStream() + ":" + System.identityHashCode(handler);
	}

	@Override
	public CompletableFuture<Boolean> isInitialized() {
		return CompletableFuture.completedFuture(true);
	}

	@Override
	protected void handleMessage(Outgoing out) {
		IMessageClass<?> type = out.msgType();
		if (grp.isSwitchFilterStatusMsg(type)) {
			if (handler instanceof InternalDeltaEventHandler) {
				InternalDeltaEventHandler internal = (InternalDeltaEventHandler) handler;
				// The payload is a list of request ids. For example, [3, 5] with
				// SWITCH_FILTER_START calls onSwitchFilterStart(3) and then
				// onSwitchFilterStart(5).
				for (int requestId : ((OutgoingImpl<List<Integer>>) ((DataMessageWrapper) out).getOutgoingMsg()).msg()) {
					if (type == grp.SWITCH_FILTER_START) {
						internal.onSwitchFilterStart(requestId);
					} else if (type == grp.SWITCH_FILTER_FAIL) {
						internal.onSwitchFilterFail(requestId);
					}
				}
			}
			// Status messages end here whether or not the handler is internal, so a plain
			// DeltaEventHandler never sees them.
			return;
		}
		if (!(out instanceof DeltaOutgoing)) {
			return;
		}
		IndexedSnapshot delta = ((DeltaOutgoing) out).delta();
		// Reset and restore fire before the match loop. A reset snapshot with no matches, like the
		// example's, gives only this one callback.
		if (type == grp.DATA_RESET) {
			handler.onReset(delta.getPartitions());
		} else if (type == grp.TTL_RESTORE_START) {
			handler.onRestore(delta.getPartitions());
		}
		for (IBetMatch match : delta.matches()) {
			// A match of another class is skipped together with all its events and records.
			if (matchClass != null && !matchClass.isInstance(match)) {
				continue;
			}
			if (type == grp.DATA_INSERT_MATCH) {
				handler.onInsertMatch(match);
			} else if (type == grp.DATA_UPDATE_MATCH) {
				handler.onUpdateMatch(match);
			} else if (type == grp.DATA_DELETE_MATCH) {
				handler.onDeleteMatch(match);
			}
			// The walk goes down for every type. A DATA_INSERT_ODD message reaches onInsertRecord
			// for each record of each event of each match, while the match and event callbacks
			// stay silent.
			for (IBetEvent event : match.events()) {
				if (type == grp.DATA_INSERT_EVENT) {
					handler.onInsertEvent(event);
				} else if (type == grp.DATA_UPDATE_EVENT) {
					handler.onUpdateEvent(event);
				} else if (type == grp.DATA_DELETE_EVENT) {
					handler.onDeleteEvent(event);
				}
				for (IBetRecord record : event.records()) {
					if (type == grp.DATA_INSERT_ODD) {
						handler.onInsertRecord(record);
					} else if (type == grp.DATA_UPDATE_ODD) {
						handler.onUpdateRecord(record);
					} else if (type == grp.DATA_DELETE_ODD) {
						handler.onDeleteRecord(record);
					}
				}
			}
		}
	}
}
