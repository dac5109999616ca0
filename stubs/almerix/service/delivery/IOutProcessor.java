// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.service.delivery;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;

/**
 * Sees each message an engine's server sends before it is written.
 */
public interface IOutProcessor {
    void process(MessageWrapper message) throws Exception;

    IMessageGroup messageGroup();

    void onRegistered(IEndPoint endPoint);

    void onDeregistered(IEndPoint endPoint);
}
