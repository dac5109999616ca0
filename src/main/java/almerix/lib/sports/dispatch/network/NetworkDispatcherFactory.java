package almerix.lib.sports.dispatch.network;

import almerix.lib.delivery.api.IEndPoint;

/**
 * Assisted-inject factory of the dispatcher for one consumer's stream.
 */
public interface NetworkDispatcherFactory {
    NetworkDispatcher create(IEndPoint ep, String streamName);
}
