package almerix.lib.sports.datastructure;

import java.io.Serializable;

import almerix.lib.delivery.api.messages.IMessageClass;

/**
 * Wraps one outgoing message; sent whole as the payload of data messages.
 */
public class DataMessageWrapper implements Outgoing, Serializable {
    final Outgoing outgoingMsg;

    public DataMessageWrapper(Outgoing outgoingMsg) {
        this.outgoingMsg = outgoingMsg;
    }

    public Outgoing getOutgoingMsg() {
        return outgoingMsg;
    }

    @Override
    public IMessageClass<?> msgType() {
        return outgoingMsg.msgType();
    }
}
