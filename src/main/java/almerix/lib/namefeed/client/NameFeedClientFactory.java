/*
 * Builds NameFeedClient instances. The config is read from JSON through JacksonConfig by file name
 * and variable name, which default to namefeedClient.json and namefeedClientConfFile. The client
 * is then taken from a new Guice injector built from StandAloneSubscriberModule and ClientModule.
 * Each create call builds its own injector, so each call yields a separate client and store.
 */
package almerix.lib.namefeed.client;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import almerix.lib.delivery.module.subscriber.StandAloneSubscriberModule;
import almerix.utility.JacksonConfig;
import almerix.utility.JacksonConfigFormat;

@Singleton
public class NameFeedClientFactory {

    final static String CONFIG_FILENAME = "namefeedClient.json";
    final static String CONFIG_VAR_NAME = "namefeedClientConfFile";

    public NameFeedClientFactory() {

    }

    public NameFeedClient create() {
        return create(CONFIG_FILENAME, CONFIG_VAR_NAME);
    }

    /**
     * Returns null when no config can be read.
     */
    public NameFeedClient create(String filename, String path) {
        // The second argument is passed to JacksonConfig as the variable name, and a null result
        // makes this method return null instead of throwing.
        ClientConfig config = searchForConfig(filename, path);
        if (config == null) {
            return null;
        }

        return create(config);
    }

    public NameFeedClient create(ClientConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("Client config cannot be null");
        }

        Injector injector = Guice.createInjector(new StandAloneSubscriberModule(config.getConfig()), new ClientModule());
        return injector.getInstance(NameFeedClient.class);
    }

    static ClientConfig searchForConfig(String confFilename, String confSysVar) {

        return JacksonConfig.readConfig(confFilename, confSysVar, ClientConfig.class, JacksonConfigFormat.JSON);
    }
}
