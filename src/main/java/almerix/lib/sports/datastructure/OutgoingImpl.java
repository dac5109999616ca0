package almerix.lib.sports.datastructure;

import java.io.Serializable;

import almerix.lib.delivery.api.messages.IMessageClass;

/**
 * A payload and its message class. The class does not travel: a receiver takes it from the
 * message it arrived in.
 */
public class OutgoingImpl<T> implements Outgoing, Serializable {
    final T msg;
    final transient IMessageClass<?> msgType;

    public OutgoingImpl(T msg, IMessageClass<?> msgType) {
        this.msg = msg;
        this.msgType = msgType;
    }

    public T msg() {
        return msg;
    }

    @Override
    public IMessageClass<?> msgType() {
        return msgType;
    }
}
