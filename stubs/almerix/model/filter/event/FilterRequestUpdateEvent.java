// Stand-in for the maker's data model library (not served by any registry).
package almerix.model.filter.event;

import almerix.model.IDataFilter;
import almerix.model.IFilterEvent;

/**
 * Asks the users of a filter to replace it with another.
 */
public class FilterRequestUpdateEvent implements IFilterEvent {
    final IDataFilter oldFilter;
    final IDataFilter newFilter;

    public FilterRequestUpdateEvent(IDataFilter oldFilter, IDataFilter newFilter) {
        this.oldFilter = oldFilter;
        this.newFilter = newFilter;
    }

    public IDataFilter getOldFilter() {
        return oldFilter;
    }

    public IDataFilter getNewFilter() {
        return newFilter;
    }
}
