// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.service.delivery;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;

/**
 * Takes what consumers send to an engine's message group.
 */
public interface IInProcessor {
    void process(MessageWrapper message) throws Exception;

    IMessageGroup messageGroup();

    void onRegistered(IEndPoint endPoint);

    void onDeregistered(IEndPoint endPoint);
}
