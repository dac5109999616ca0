// Stand-in for the maker's data model library (not served by any registry).
package almerix.model;

/**
 * Gets the events of the dispatchers it registers with, in its @Subscribe methods.
 */
public interface IFilterEventListener {
    default void registerDispatcher(IFilterEventDispatcher dispatcher) {
        dispatcher.register(this);
    }

    default void deregisterDispatcher(IFilterEventDispatcher dispatcher) {
        dispatcher.unregister(this);
    }
}
