/*
 * Builds a NameFeedServer through Guice from a ServerConfig. When no config is passed, it is read
 * as JSON using a file name and a system variable name. The delivery part of the config feeds
 * DeliveryModule, the name-feed part feeds ServerModule, and the injector supplies the server
 * instance.
 */
package almerix.lib.namefeed;

import com.google.inject.Guice;
import com.google.inject.Injector;

import almerix.service.delivery.DeliveryModule;
import almerix.utility.JacksonConfig;
import almerix.utility.JacksonConfigFormat;

public class NameFeedServerFactory {
    static final String CONFIG_FILENAME = "nameFeedServer.json";
    static final String CONFIG_VAR_NAME = "nameFeedServerConfFile";

    public NameFeedServerFactory() {
    }

    public NameFeedServer create() {
        return this.create(CONFIG_FILENAME, CONFIG_VAR_NAME);
    }

    /**
     * The second argument is handed on as the system variable name used to locate the file.
     */
    public NameFeedServer create(String filename, String path) {
        return this.create(NameFeedServerFactory.searchForConfig(filename, path));
    }

    public NameFeedServer create(ServerConfig config) {
        if(config == null) {
            throw new IllegalArgumentException("Server config cannot be null");
        } else {
            DeliveryModule deliveryModule;
            try {
                // DeliveryModule construction can throw InstantiationException, which is rethrown
                // unchecked.
                deliveryModule = new DeliveryModule(config.getConfig());
            } catch (InstantiationException e) {
                throw new RuntimeException("Cannot create delivery module");
            }

            Injector injector = Guice.createInjector(deliveryModule, new ServerModule(config.getNameFeedConfig()));
            return injector.getInstance(NameFeedServer.class);
        }
    }

    /**
     * A null result from the reader becomes a RuntimeException, so callers never receive a null
     * config.
     */
    static ServerConfig searchForConfig(String confFilename, String confSysVar) {
        ServerConfig conf = JacksonConfig.readConfig(confFilename, confSysVar, ServerConfig.class, JacksonConfigFormat.JSON);
        if(conf == null) {
            throw new RuntimeException("Cannot find configuration!! Please check class path");
        } else {
            return conf;
        }
    }
}
