// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.api;

import almerix.lib.delivery.api.events.EPEvent;

public interface IEndPointListener {
    void onEvent(EPEvent event);
}
