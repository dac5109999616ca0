// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.module.subscriber;

import com.google.inject.AbstractModule;

/**
 * A subscriber that is not part of a server, free to consume at once.
 */
public class StandAloneSubscriberModule extends AbstractModule {
    final SubscriberConfig config;

    public StandAloneSubscriberModule(SubscriberConfig config) {
        this.config = config;
    }

    @Override
    protected void configure() {
        Subscriber subscriber = new Subscriber(config);
        subscriber.allowConsuming();
        bind(ISubscriber.class).toInstance(subscriber);
    }
}
