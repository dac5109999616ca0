/*
 * Reads the server config, wires the delivery module and the sports module into one Guice
 * injector, and takes the SportsFeedServer from it. Building the server attaches the upstream
 * processor and starts consuming.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Guice;
import com.google.inject.Injector;

import almerix.service.delivery.DeliveryModule;
import almerix.utility.JacksonConfig;
import almerix.utility.JacksonConfigFormat;

/**
 * Builds a running SportsFeedServer from a config file through Guice.
 */
public class SportsFeedServerFactory {
    static final String CONFIG_FILENAME = "sportsFeedServer.json";
    static final String CONFIG_VAR_NAME = "sportsFeedServerConfFile";

    public SportsFeedServer create() {
        return create(CONFIG_FILENAME, CONFIG_VAR_NAME);
    }

    public SportsFeedServer create(String filename, String path) {
        SportsServerConfig config = JacksonConfig.readConfig(filename, path, SportsServerConfig.class, JacksonConfigFormat.JSON);
        // A null result is treated as the file not being found.
        if (config == null) {
            throw new RuntimeException("Cannot find configuration!! Please check class path");
        }
        return create(config);
    }

    public SportsFeedServer create(SportsServerConfig config) {
        DeliveryModule deliveryModule;
        try {
            // The delivery module gets only the delivery part of the config. Its
            // InstantiationException is rethrown unchecked, so callers need no checked handling.
            deliveryModule = new DeliveryModule(config.getConfig());
        } catch (InstantiationException e) {
            throw new RuntimeException("Cannot create delivery module", e);
        }
        Injector injector = Guice.createInjector(deliveryModule, new SportsServerModule(config));
        // The instance is built here, so upstream consumption starts before this returns.
        return injector.getInstance(SportsFeedServer.class);
    }
}
