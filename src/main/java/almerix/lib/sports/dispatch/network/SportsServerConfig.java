package almerix.lib.sports.dispatch.network;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.ArrayList;
import java.util.List;

import almerix.service.delivery.DeliveryConfig;

/**
 * With unwrapping, the delivery settings sit at the top level of the config file, beside the
 * streams the server advertises and its sports settings.
 */
public class SportsServerConfig {

    @JsonUnwrapped
    DeliveryConfig config = new DeliveryConfig();

    List<String> streams = new ArrayList<>();

    SportsConfig sportsConfig = new SportsConfig();

    public DeliveryConfig getConfig() {
        return config;
    }

    public void setConfig(DeliveryConfig config) {
        this.config = config;
    }

    public List<String> getStreams() {
        return streams;
    }

    public void setStreams(List<String> streams) {
        this.streams = streams;
    }

    public SportsConfig getSportsConfig() {
        return sportsConfig;
    }

    public void setSportsConfig(SportsConfig sportsConfig) {
        this.sportsConfig = sportsConfig;
    }
}
