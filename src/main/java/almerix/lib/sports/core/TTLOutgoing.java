package almerix.lib.sports.core;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;

/**
 * A delta caused by a partition's time to live: its removal or its restore.
 */
public class TTLOutgoing extends DeltaOutgoing {
    final TTLType ttlType;

    public TTLOutgoing(IMessageClass<?> msgType, IndexedSnapshot delta, TTLType ttlType) {
        super(msgType, delta);
        this.ttlType = ttlType;
    }

    public TTLType getTtlType() {
        return ttlType;
    }

    @Override
    protected DeltaOutgoing withDelta(IndexedSnapshot delta) {
        return new TTLOutgoing(msgType(), delta, ttlType);
    }
}
