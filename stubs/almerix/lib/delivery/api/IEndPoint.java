// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.api;

import java.util.concurrent.CompletableFuture;

import almerix.lib.delivery.api.messages.MessageWrapper;

/**
 * The far side of one connection.
 */
public interface IEndPoint {

    /**
     * Completes once the message is written.
     */
    CompletableFuture<Void> send(MessageWrapper message);

    String getPeerIp();

    int getPeerPort();

    String getIdentifier();
}
