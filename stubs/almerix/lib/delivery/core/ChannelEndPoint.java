// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.core;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.MessageWrapper;

/**
 * An endpoint over one netty channel whose pipeline holds a {@link FrameCodec}.
 */
public class ChannelEndPoint implements IEndPoint {
    protected final Channel channel;

    public ChannelEndPoint(Channel channel) {
        this.channel = channel;
    }

    @Override
    public CompletableFuture<Void> send(MessageWrapper message) {
        return write(message);
    }

    /**
     * Writes a message or a control frame; completes once written.
     */
    public CompletableFuture<Void> write(Object frame) {
        CompletableFuture<Void> written = new CompletableFuture<>();
        channel.writeAndFlush(frame).addListener(future -> {
            if (future.isSuccess()) {
                written.complete(null);
            } else {
                written.completeExceptionally(future.cause());
            }
        });
        return written;
    }

    @Override
    public String getPeerIp() {
        return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
    }

    @Override
    public int getPeerPort() {
        return ((InetSocketAddress) channel.remoteAddress()).getPort();
    }

    @Override
    public String getIdentifier() {
        return getPeerIp() + ":" + getPeerPort();
    }
}
