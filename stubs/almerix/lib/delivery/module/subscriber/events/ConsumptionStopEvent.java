// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.module.subscriber.events;

import java.util.Collection;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.module.subscriber.StreamId;

/**
 * The consumption of the streams ended as asked; this stand-in's subscriber never stops.
 */
public class ConsumptionStopEvent extends ConsumptionEvent {
    public ConsumptionStopEvent(IEndPoint endpoint, Collection<StreamId> streams) {
        super(endpoint, streams);
    }
}
