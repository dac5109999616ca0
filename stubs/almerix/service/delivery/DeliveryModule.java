// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.service.delivery;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import almerix.lib.delivery.module.subscriber.ISubscriber;
import almerix.lib.delivery.module.subscriber.Subscriber;

/**
 * A server that starts with the injector and serves every bound {@link AbstractProcessingEngine},
 * with a subscriber for its upstream.
 */
public class DeliveryModule extends AbstractModule {
    final DeliveryConfig config;

    public DeliveryModule(DeliveryConfig config) throws InstantiationException {
        if (config == null) {
            throw new InstantiationException("Delivery config cannot be null");
        }
        this.config = config;
    }

    @Override
    protected void configure() {
        bind(DeliveryConfig.class).toInstance(config);
        Subscriber subscriber = new Subscriber(config.getUpstream());
        bind(ISubscriber.class).toInstance(subscriber);
        bind(Subscriber.class).toInstance(subscriber);
        Multibinder.newSetBinder(binder(), AbstractProcessingEngine.class);
        bind(DeliveryServer.class).asEagerSingleton();
    }
}
