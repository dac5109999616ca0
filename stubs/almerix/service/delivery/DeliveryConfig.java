// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.service.delivery;

import java.util.HashMap;
import java.util.Map;

import almerix.database.soccer.SoccerFeedUserConfig;
import almerix.lib.delivery.module.subscriber.SubscriberConfig;

/**
 * The port a server listens on, the users that may sign in, and the upstream it consumes.
 */
public class DeliveryConfig {
    int port;
    Map<String, SoccerFeedUserConfig> users = new HashMap<>();
    SubscriberConfig upstream = new SubscriberConfig();

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Map<String, SoccerFeedUserConfig> getUsers() {
        return users;
    }

    public void setUsers(Map<String, SoccerFeedUserConfig> users) {
        this.users = users;
    }

    public SubscriberConfig getUpstream() {
        return upstream;
    }

    public void setUpstream(SubscriberConfig upstream) {
        this.upstream = upstream;
    }
}
