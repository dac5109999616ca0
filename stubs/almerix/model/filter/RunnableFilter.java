// Stand-in for the maker's data model library (not served by any registry).
package almerix.model.filter;

import com.google.common.eventbus.EventBus;

import almerix.lib.feed.api.PartitionKey;
import almerix.model.IDataFilter;
import almerix.model.IFilterEvent;
import almerix.model.IFilterEventDispatcher;
import almerix.model.IFilterEventListener;
import almerix.model.filter.event.FilterRequestUpdateEvent;

/**
 * A filter in use that can ask its listeners, through an event bus, to move to another filter.
 */
public class RunnableFilter implements IDataFilter, IFilterEventDispatcher {
    final IDataFilter filter;
    final EventBus bus = new EventBus();

    public RunnableFilter(IDataFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean isRunnable() {
        return true;
    }

    @Override
    public boolean includes(PartitionKey partition) {
        return filter.includes(partition);
    }

    public void requestUpdate(IDataFilter newFilter) {
        post(new FilterRequestUpdateEvent(this, newFilter));
    }

    @Override
    public void register(IFilterEventListener listener) {
        bus.register(listener);
    }

    @Override
    public void unregister(IFilterEventListener listener) {
        bus.unregister(listener);
    }

    @Override
    public void post(IFilterEvent event) {
        bus.post(event);
    }
}
