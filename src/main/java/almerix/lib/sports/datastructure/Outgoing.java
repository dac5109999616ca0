package almerix.lib.sports.datastructure;

import almerix.lib.delivery.api.messages.IMessageClass;

/**
 * A message on its way to dispatchers, of one class of the sports feed group.
 */
public interface Outgoing {
    IMessageClass<?> msgType();
}
