// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.core.server;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.ChannelEndPoint;

/**
 * A consumer as a server sees it, with the data its handshake gave ("username", "scope",
 * "config"). What is sent passes the out-processing hook first.
 */
public class ServerEndPoint extends ChannelEndPoint {
    final Map<String, Object> data = new ConcurrentHashMap<>();
    final Consumer<MessageWrapper> outProcessing;

    public ServerEndPoint(Channel channel, Consumer<MessageWrapper> outProcessing) {
        super(channel);
        this.outProcessing = outProcessing;
    }

    public Object getData(String key) {
        return data.get(key);
    }

    public void setData(String key, Object value) {
        data.put(key, value);
    }

    @Override
    public CompletableFuture<Void> send(MessageWrapper message) {
        outProcessing.accept(message);
        return super.send(message);
    }
}
