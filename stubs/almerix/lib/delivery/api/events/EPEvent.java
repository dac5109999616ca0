// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.api.events;

import almerix.lib.delivery.api.IEndPoint;

/**
 * Something that happened on an endpoint.
 */
public class EPEvent {
    final IEndPoint endpoint;

    public EPEvent(IEndPoint endpoint) {
        this.endpoint = endpoint;
    }

    public IEndPoint getEndpoint() {
        return endpoint;
    }
}
