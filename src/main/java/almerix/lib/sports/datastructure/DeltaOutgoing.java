package almerix.lib.sports.datastructure;

import java.util.stream.Collectors;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.sports.codec.FilterData;
import almerix.model.IDataFilter;

/**
 * A change to the feed state: a delta over some partitions.
 */
public class DeltaOutgoing extends DataMessageWrapper {

    public DeltaOutgoing(IMessageClass<?> msgType, IndexedSnapshot delta) {
        super(new OutgoingImpl<>(delta, msgType));
    }

    @SuppressWarnings("unchecked")
    public IndexedSnapshot delta() {
        return ((OutgoingImpl<IndexedSnapshot>) getOutgoingMsg()).msg();
    }

    /**
     * The part of this delta the filter includes, or null when that is nothing; without rate ids
     * when the filter is a consumer's that asked so.
     */
    public DeltaOutgoing narrow(IDataFilter filter) {
        boolean withoutRateIds = filter instanceof FilterData && ((FilterData) filter).isExcludeRateId();
        IndexedSnapshot narrowed = new IndexedSnapshot(
                delta().getPartitions().stream().filter(filter::includes).collect(Collectors.toList()),
                delta().matches().stream().filter(match -> filter.includes(match.partitionKey()))
                        .map(match -> withoutRateIds ? FilterData.withoutRateIds(match) : match).collect(Collectors.toList()));
        return narrowed.getPartitions().isEmpty() ? null : withDelta(narrowed);
    }

    protected DeltaOutgoing withDelta(IndexedSnapshot delta) {
        return new DeltaOutgoing(msgType(), delta);
    }
}
