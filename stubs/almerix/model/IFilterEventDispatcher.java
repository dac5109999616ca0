// Stand-in for the maker's data model library (not served by any registry).
package almerix.model;

/**
 * Posts filter events to the listeners registered with it.
 */
public interface IFilterEventDispatcher {
    void register(IFilterEventListener listener);

    void unregister(IFilterEventListener listener);

    void post(IFilterEvent event);
}
