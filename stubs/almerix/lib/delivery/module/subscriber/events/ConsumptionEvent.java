// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.module.subscriber.events;

import java.util.Collection;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.module.subscriber.StreamId;

/**
 * A change in the consumption of some streams from one server.
 */
public class ConsumptionEvent extends EPEvent {
    final Collection<StreamId> streams;

    public ConsumptionEvent(IEndPoint endpoint, Collection<StreamId> streams) {
        super(endpoint);
        this.streams = streams;
    }

    public Collection<StreamId> getStreams() {
        return streams;
    }
}
