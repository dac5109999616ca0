/*
 * Guice bindings for one sports feed client: the logger listener on every type, the given config,
 * a two-thread scheduled pool and EndPointGroupManager for IEndPointGroupManager.
 */
package almerix.lib.sports.client;

import com.google.inject.AbstractModule;
import com.google.inject.matcher.Matchers;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.namefeed.util.Log4JTypeListener;
import almerix.lib.sports.dispatch.EndPointGroupManager;
import almerix.lib.sports.dispatch.IEndPointGroupManager;
import almerix.lib.sports.receive.SportsFeedInConfig;

class SportsClientModule extends AbstractModule {
	final SportsFeedInConfig config;

	SportsClientModule(SportsFeedInConfig config) {
		this.config = config;
	}

	@Override
	protected void configure() {
		bindListener(Matchers.any(), new Log4JTypeListener());
		bind(SportsFeedInConfig.class).toInstance(config);
		// The pool is created when configure runs. Each injector built with this module, one per
		// SportsFeedClientFactory.create call, therefore owns its own pool.
		bind(ScheduledExecutorService.class).toInstance(Executors.newScheduledThreadPool(2));
		bind(IEndPointGroupManager.class).to(EndPointGroupManager.class);
	}
}
