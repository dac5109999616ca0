package almerix.lib.namefeed;

import com.google.inject.Inject;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.namefeed.message.NameFeedMessageGroup;
import almerix.service.delivery.IInProcessor;

/**
 * Incoming messages for the name feed group are not handled; process leaves them untouched.
 */
public class NameFeedInProcessor implements IInProcessor {

    private NameFeedMessageGroup msgGroup;

    @Inject
    public NameFeedInProcessor(NameFeedMessageGroup msgGroup) {
        this.msgGroup = msgGroup;
    }

    public void process(MessageWrapper message) throws Exception {
        //Gets called whenever there is a message available to be processed
        //Client provide implementation
    }

    /**
     * Same injected group as the server, so both sides agree on message ids.
     */
    public IMessageGroup messageGroup() {
        return this.msgGroup;
    }

    public void onDeregistered(IEndPoint endPoint) {
        // will be called when an endpoint is no longer in use
    }

    public void onRegistered(IEndPoint endPoint) {
        // will be called when an endpoint will be put in active state
    }
}
