// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.module.subscriber;

import java.util.ArrayList;
import java.util.List;

/**
 * The servers ("host:port") to consume from, the streams to ask each for, and the user to sign
 * in as.
 */
public class SubscriberConfig {
    List<String> servers = new ArrayList<>();
    List<String> streams = new ArrayList<>();
    String username;
    String scope;

    public List<String> getServers() {
        return servers;
    }

    public void setServers(List<String> servers) {
        this.servers = servers;
    }

    public List<String> getStreams() {
        return streams;
    }

    public void setStreams(List<String> streams) {
        this.streams = streams;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
