// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.core.messages;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;

public abstract class BaseMessageClass<T> implements IMessageClass<T> {
    final IMessageGroup group;
    final byte id;

    public BaseMessageClass(Class<T> type, IMessageGroup group, byte id) {
        this.group = group;
        this.id = id;
    }

    @Override
    public byte id() {
        return id;
    }

    @Override
    public IMessageGroup group() {
        return group;
    }
}
