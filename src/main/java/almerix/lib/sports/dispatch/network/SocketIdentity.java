package almerix.lib.sports.dispatch.network;

import java.util.Objects;

import almerix.lib.delivery.api.IEndPoint;

/**
 * One socket, by its peer's IP and port. Its toString is the key the socket is stored under.
 */
public class SocketIdentity {
    final String ip;
    final int port;

    public SocketIdentity(IEndPoint socket) {
        this.ip = socket.getPeerIp();
        this.port = socket.getPeerPort();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SocketIdentity))
            return false;
        SocketIdentity other = (SocketIdentity) obj;
        return ip.equals(other.ip) && port == other.port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, port);
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}
