/*
 * Guice module that registers a Log4JTypeListener for every type the injector encounters.
 */
package almerix.lib.namefeed.client;

import com.google.inject.AbstractModule;
import com.google.inject.matcher.Matchers;

import almerix.lib.namefeed.util.Log4JTypeListener;

class ClientModule extends AbstractModule {
    @Override
    protected void configure() {
        bindListener(Matchers.any(), new Log4JTypeListener());
    }
}
