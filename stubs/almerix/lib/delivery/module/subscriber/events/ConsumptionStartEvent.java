// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.module.subscriber.events;

import java.util.Collection;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.module.subscriber.StreamId;

/**
 * The server accepted the streams; their messages follow.
 */
public class ConsumptionStartEvent extends ConsumptionEvent {
    public ConsumptionStartEvent(IEndPoint endpoint, Collection<StreamId> streams) {
        super(endpoint, streams);
    }
}
