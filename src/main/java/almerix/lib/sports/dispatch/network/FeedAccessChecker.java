/*
 * Decides whether a newly connected endpoint may receive the soccer feed, using the config, scope
 * and username attached to the socket as data. A connection passes only if its peer IP is accepted
 * by the configured filter and the shared socket counter reports fewer sockets than the config's
 * maximum for that scope and user. The IP check runs first, and a rejected IP skips the count
 * lookup.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import almerix.database.soccer.SoccerFeedUserConfig;
import almerix.lib.delivery.core.server.ServerEndPoint;
import almerix.lib.namefeed.util.InjectLogger;

import org.slf4j.Logger;

public class FeedAccessChecker {
    @InjectLogger
    Logger log;
    final SocketCounter userSockets;
    
    @Inject
    public FeedAccessChecker(SocketCounter counter){
        userSockets = counter;
    }
    
    public boolean canConnect(ServerEndPoint socket) {
        SoccerFeedUserConfig config = (SoccerFeedUserConfig)socket.getData("config");
        String scope = (String)socket.getData("scope");
        String username = (String)socket.getData("username");
        return isIpAllowed(config, socket) && canAddSockets(scope, username, config);
    }
    
    /**
     * Blocks until the stored count for the scope and user is read, and denies access if the read
     * is interrupted or fails. With a maximum of 3, counts 0 to 2 allow and 3 denies.
     */
    boolean canAddSockets(String scope, String username, SoccerFeedUserConfig config){
        int socketCount;
        try {
            socketCount = userSockets.count(scope, username).toCompletableFuture().get();
        } catch (InterruptedException | ExecutionException e) {
            log.warn("Cannot retrieve socket count for " + scope + " " + username + ": " + e.getMessage() + " | " + Arrays.asList(e.getStackTrace()));
            return false;
        }
        boolean isAllowed = socketCount < config.getMaxConnections();
        if(!isAllowed){
            log.debug(scope + ":" + username + " denied access to soccer feed. Too many connections: " + socketCount + "/" + config.getMaxConnections());
        }
        return isAllowed;
    }
    
    
    /**
     * The filter is rebuilt from the config's allowed-IP value on every call. An
     * IllegalArgumentException from building it or matching the peer IP denies the connection
     * instead of propagating.
     */
    boolean isIpAllowed(SoccerFeedUserConfig config, ServerEndPoint socket) {
        try {
            IpFilter allowedIp = new IpFilter(config.getAllowedIp());
            boolean isAllowed = allowedIp.includes(socket.getPeerIp());
            if(!isAllowed){
                log.debug(socket.getIdentifier() + " denied access to soccer feed. Ip disallowed.");
            }
            return isAllowed;
        } catch (IllegalArgumentException e) {
            log.warn("Cannot parse IP. Caused by " + e.getMessage() + " | " + Arrays.asList(e.getStackTrace()));
            return false;
        }
    }

    public void setLogger(Logger log) {
        this.log = log;
    }
}
