package almerix.lib.sports.dispatch;

import java.util.concurrent.CompletableFuture;

import almerix.lib.sports.datastructure.Outgoing;

/**
 * Receives the outgoing messages of the feed, in order, for one endpoint.
 */
public interface IEndPointDispatcher {
    String id();

    void dispatch(Outgoing out);

    CompletableFuture<Boolean> isInitialized();
}
