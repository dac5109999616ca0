/*
 * Holds server settings. Because of @JsonUnwrapped, Jackson reads the DeliveryConfig properties
 * from this object's own JSON level, alongside a NameFeedConfig. A default-constructed instance
 * starts with a fresh object for each of the two.
 */
package almerix.lib.namefeed;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import almerix.lib.namefeed.config.NameFeedConfig;
import almerix.service.delivery.DeliveryConfig;

public class ServerConfig {
    
    @JsonUnwrapped
    DeliveryConfig config;

    NameFeedConfig nameFeedConfig = new NameFeedConfig();

    public ServerConfig() {
        setConfig(new DeliveryConfig());
    }

    public DeliveryConfig getConfig() {
        return config;
    }

    public void setConfig(DeliveryConfig conf) {
        config = conf;
    }

    public NameFeedConfig getNameFeedConfig() {
        return nameFeedConfig;
    }

    public void setNameFeedConfig(NameFeedConfig nameFeedConfig) {
        this.nameFeedConfig = nameFeedConfig;
    }
}
