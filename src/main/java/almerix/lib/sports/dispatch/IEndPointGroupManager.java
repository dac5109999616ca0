package almerix.lib.sports.dispatch;

import almerix.lib.sports.datastructure.Outgoing;
import almerix.model.IDataFilter;

/**
 * The dispatchers that get the feed's outgoing messages, each narrowed by its own filter.
 */
public interface IEndPointGroupManager {
    /**
     * A null filter lets everything through.
     */
    void registerEPD(IEndPointDispatcher disp, IDataFilter filter);

    void deregisterEPD(IEndPointDispatcher disp);

    void dispatch(Outgoing out);
}
