// Stand-in for the maker's user database library (not served by any registry).
package almerix.database.soccer;

/**
 * A feed user's settings: the IPs it may connect from and how many sockets it may hold.
 */
public class SoccerFeedUserConfig {
    String allowedIp;
    int maxConnections;

    public String getAllowedIp() {
        return allowedIp;
    }

    public void setAllowedIp(String allowedIp) {
        this.allowedIp = allowedIp;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }
}
