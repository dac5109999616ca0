// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.module.subscriber;

import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;

public interface ISubscriber {
    void attachMessageGroupProcessor(IMessageGroupProcessor processor);

    void attachListener(IEndPointListener listener);

    void startConsuming();
}
