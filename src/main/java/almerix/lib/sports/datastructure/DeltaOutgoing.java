package almerix.lib.sports.datastructure;

import java.util.stream.Collectors;

import almerix.lib.delivery.api.messages.IMessageClass;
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
     * The part of this delta the filter includes, or null when that is nothing.
     */
    public DeltaOutgoing narrow(IDataFilter filter) {
        IndexedSnapshot narrowed = new IndexedSnapshot(
                delta().getPartitions().stream().filter(filter::includes).collect(Collectors.toList()),
                delta().matches().stream().filter(match -> filter.includes(match.partitionKey())).collect(Collectors.toList()));
        return narrowed.getPartitions().isEmpty() ? null : withDelta(narrowed);
    }

    protected DeltaOutgoing withDelta(IndexedSnapshot delta) {
        return new DeltaOutgoing(msgType(), delta);
    }
}
