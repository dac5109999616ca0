// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.api.messages;

import almerix.lib.delivery.api.IEndPoint;

/**
 * Takes the messages of one group that a subscriber receives.
 */
public interface IMessageGroupProcessor {
    IMessageGroup messageGroup();

    void process(MessageWrapper message) throws Exception;

    void start();

    void stop();

    void onRegistered(IEndPoint endPoint);

    void onDeregistered(IEndPoint endPoint);
}
