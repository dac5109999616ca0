// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.service.delivery;

import com.google.inject.Inject;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.module.subscriber.ISubscriber;

/**
 * Serves one message group from a {@link DeliveryServer}: advertises streams, decides on each
 * consumer's stream request and publishes to the consumers.
 */
public abstract class AbstractProcessingEngine {
    private Advertiser advertiser;
    private ISubscriber subscriber;
    private StreamRegistry streamRegistry;

    @Inject
    void setUp(Advertiser advertiser, ISubscriber subscriber, StreamRegistry streamRegistry) {
        this.advertiser = advertiser;
        this.subscriber = subscriber;
        this.streamRegistry = streamRegistry;
    }

    public Advertiser getAdvertiser() {
        return advertiser;
    }

    /**
     * The server's own subscriber, consuming the upstream its config names.
     */
    public ISubscriber getSubscriber() {
        return subscriber;
    }

    public StreamRegistry getStreamRegistry() {
        return streamRegistry;
    }

    public abstract IInProcessor getInProcessor();

    public abstract IOutProcessor getOutProcessor();

    public abstract IMessageGroup getMessageGroup();

    /**
     * Called once the server listens.
     */
    public abstract void onStartUp();

    protected abstract void actOnEndPointDiscontinued(IEndPoint ep);

    protected abstract boolean actOnStreamDeRegistrationRequest(IEndPoint ep, String stream);

    protected abstract boolean actOnStreamRegistrationRequest(IEndPoint ep, String stream);

    protected abstract void startPublishing(IEndPoint ep, String stream);
}
