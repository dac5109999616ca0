/*
 * Client settings whose SubscriberConfig properties Jackson maps from the top JSON level because
 * of @JsonUnwrapped; a default SubscriberConfig is set at construction.
 */
package almerix.lib.namefeed.client;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import almerix.lib.delivery.module.subscriber.SubscriberConfig;

public class ClientConfig {

    @JsonUnwrapped
    SubscriberConfig config;

    public ClientConfig() {
        setConfig(new SubscriberConfig());
    }

    public SubscriberConfig getConfig() {
        return config;
    }

    public void setConfig(SubscriberConfig config) {
        this.config = config;
    }

}
