// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.api.messages;

import java.util.HashMap;
import java.util.Map;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.core.metainfo.StreamNameCode;

/**
 * A payload, its message class and the meta information that travels with it.
 */
public class MessageWrapper {
    final Object msg;
    final IMessageClass<?> messageClass;
    final Map<String, String> metaInformation = new HashMap<>();
    IEndPoint endPoint;

    public MessageWrapper(Object msg, IMessageClass<?> messageClass) {
        this.msg = msg;
        this.messageClass = messageClass;
    }

    public Object msg() {
        return msg;
    }

    public IMessageClass<?> getMessageClass() {
        return messageClass;
    }

    public void addMetaInformation(StreamNameCode code, String value) {
        metaInformation.put(code.name(), value);
    }

    public String getMetaInformation(StreamNameCode code) {
        return metaInformation.get(code.name());
    }

    /**
     * The live map, keyed by code name.
     */
    public Map<String, String> getMetaInformation() {
        return metaInformation;
    }

    /**
     * The endpoint a received message came from.
     */
    public IEndPoint getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(IEndPoint endPoint) {
        this.endPoint = endPoint;
    }
}
