/*
 * Guice module that adds NameFeedServer to the multibound set of AbstractProcessingEngine
 * implementations and binds the NameFeedConfig instance passed to the constructor for injection.
 */
package almerix.lib.namefeed;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import almerix.lib.namefeed.config.NameFeedConfig;
import almerix.service.delivery.AbstractProcessingEngine;

public class ServerModule extends AbstractModule {

    NameFeedConfig config;

    public ServerModule(NameFeedConfig config) {
        this.config = config;
    }

    @Override
    protected void configure() {

        Multibinder<AbstractProcessingEngine> peBinder = Multibinder.newSetBinder(binder(), AbstractProcessingEngine.class);
        peBinder.addBinding().to(NameFeedServer.class);

        bind(NameFeedConfig.class).toInstance(config);
    }
}
