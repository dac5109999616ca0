// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.module.subscriber.events;

import java.util.Collection;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.module.subscriber.StreamId;

/**
 * The server refused the streams, or the connection that carried them was lost.
 */
public class ConsumptionErrorEvent extends ConsumptionEvent {
    public ConsumptionErrorEvent(IEndPoint endpoint, Collection<StreamId> streams) {
        super(endpoint, streams);
    }
}
