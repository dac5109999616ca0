/*
 * Fans each outgoing message out to every registered dispatcher, narrowing deltas per dispatcher
 * by its own filter.
 */
package almerix.lib.sports.dispatch;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.model.IDataFilter;

/**
 * Deltas are narrowed to what each dispatcher's filter includes; other messages go to all.
 */
@Singleton
public class EndPointGroupManager implements IEndPointGroupManager {
    /**
     * ConcurrentHashMap rejects null values, so a missing filter is kept as an empty Optional.
     */
    final Map<IEndPointDispatcher, Optional<IDataFilter>> dispatchers = new ConcurrentHashMap<>();

    @Override
    public void registerEPD(IEndPointDispatcher disp, IDataFilter filter) {
        dispatchers.put(disp, Optional.ofNullable(filter));
    }

    @Override
    public void deregisterEPD(IEndPointDispatcher disp) {
        dispatchers.remove(disp);
    }

    @Override
    public void dispatch(Outgoing out) {
        dispatchers.forEach((disp, filter) -> {
            // A null result means the filter includes none of the delta's partitions, so that
            // dispatcher is skipped. Non-delta messages, and dispatchers without a filter, receive
            // the same object unchanged.
            Outgoing narrowed = out instanceof DeltaOutgoing && filter.isPresent() ? ((DeltaOutgoing) out).narrow(filter.get()) : out;
            if (narrowed != null) {
                disp.dispatch(narrowed);
            }
        });
    }
}
