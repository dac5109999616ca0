package almerix.lib.namefeed;

import com.google.inject.Inject;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.namefeed.message.NameFeedMessageGroup;
import almerix.service.delivery.IOutProcessor;

/**
 * Outgoing hook for the name feed group; process adds nothing, sending is done by the server
 * itself.
 */
public class NameFeedOutProcessor implements IOutProcessor {

    final IMessageGroup msgGroup;

    @Inject
    public NameFeedOutProcessor(NameFeedMessageGroup msgGroup) {
        this.msgGroup = msgGroup;
    }

    public void process(MessageWrapper message) throws Exception {
        // When a messages is ready to be written unto the socket
        // this method will be called
    }

    public IMessageGroup messageGroup() {
        return msgGroup;
    }

    public void onDeregistered(IEndPoint endPoint) {
        // will be called when an endpoint is no longer in use
    }

    public void onRegistered(IEndPoint endPoint) {
        // will be called when an endpoint will be put in active state
    }
}
