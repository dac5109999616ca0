/*
 * Guice module that wires a sports feed server: SportsFeedServer joins the set of
 * AbstractProcessingEngine bindings, the given config and its sports section are bound as fixed
 * instances, and a scheduled executor, the endpoint group manager and an assisted-inject
 * NetworkDispatcherFactory are supplied. Log4JTypeListener is attached to every type Guice
 * injects.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.matcher.Matchers;
import com.google.inject.multibindings.Multibinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.namefeed.util.Log4JTypeListener;
import almerix.lib.sports.dispatch.EndPointGroupManager;
import almerix.lib.sports.dispatch.IEndPointGroupManager;
import almerix.service.delivery.AbstractProcessingEngine;

public class SportsServerModule extends AbstractModule {

    final SportsServerConfig config;

    public SportsServerModule(SportsServerConfig config) {
        this.config = config;
    }

    @Override
    protected void configure() {
        bindListener(Matchers.any(), new Log4JTypeListener());
        Multibinder.newSetBinder(binder(), AbstractProcessingEngine.class).addBinding().to(SportsFeedServer.class);
        bind(SportsServerConfig.class).toInstance(config);
        bind(SportsConfig.class).toInstance(config.getSportsConfig());
        // The pool of two threads is created once, when the module is configured, and the same
        // instance is injected everywhere, so all scheduled tasks share those two threads.
        bind(ScheduledExecutorService.class).toInstance(Executors.newScheduledThreadPool(2));
        bind(IEndPointGroupManager.class).to(EndPointGroupManager.class);
        install(new FactoryModuleBuilder().build(NetworkDispatcherFactory.class));
    }
}
