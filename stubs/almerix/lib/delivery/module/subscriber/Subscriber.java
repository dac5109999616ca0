// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.module.subscriber;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.ChannelEndPoint;
import almerix.lib.delivery.core.FrameCodec;
import almerix.lib.delivery.core.FrameCodec.Control;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects to each configured server, signs in, asks for the configured streams of every
 * attached group, and hands what arrives to that group's processor. Consumption begins once
 * {@link #allowConsuming()} was called, so a server's own engines are up before it relays.
 */
public class Subscriber implements ISubscriber {
    static final Logger log = LoggerFactory.getLogger(Subscriber.class);
    final SubscriberConfig config;
    final List<IMessageGroupProcessor> processors = new CopyOnWriteArrayList<>();
    final List<IEndPointListener> listeners = new CopyOnWriteArrayList<>();
    final CompletableFuture<Void> allowed = new CompletableFuture<>();
    EventLoopGroup workers;

    public Subscriber(SubscriberConfig config) {
        this.config = config;
    }

    public void allowConsuming() {
        allowed.complete(null);
    }

    @Override
    public void attachMessageGroupProcessor(IMessageGroupProcessor processor) {
        processors.add(processor);
    }

    @Override
    public void attachListener(IEndPointListener listener) {
        listeners.add(listener);
    }

    @Override
    public void startConsuming() {
        allowed.thenRun(() -> config.getServers().forEach(this::connect));
    }

    synchronized void connect(String server) {
        if (workers == null) {
            workers = new NioEventLoopGroup(1);
        }
        String[] hostPort = server.split(":");
        new Bootstrap().group(workers).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                FrameCodec.install(ch, id -> processor(id).messageGroup(), new Consumer());
            }
        }).connect(hostPort[0], Integer.parseInt(hostPort[1])).addListener(future -> {
            if (!future.isSuccess()) {
                log.error("Cannot connect to {}", server, future.cause());
            }
        });
    }

    IMessageGroupProcessor processor(byte group) {
        return processors.stream().filter(p -> p.messageGroup().id() == group).findFirst().orElse(null);
    }

    void fire(EPEvent event) {
        listeners.forEach(listener -> listener.onEvent(event));
    }

    /**
     * One connection to a server.
     */
    class Consumer extends SimpleChannelInboundHandler<Object> {
        ChannelEndPoint server;
        final Set<StreamId> consumed = ConcurrentHashMap.newKeySet();

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            server = new ChannelEndPoint(ctx.channel());
            server.write(new Control(FrameCodec.HELLO, (byte) 0, config.getUsername(), config.getScope()));
            processors.forEach(p -> config.getStreams().forEach(
                    stream -> server.write(new Control(FrameCodec.SUBSCRIBE, p.messageGroup().id(), stream, null))));
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof Control) {
                Control control = (Control) msg;
                StreamId id = new StreamId(control.group, control.first);
                if (control.kind == FrameCodec.ACCEPT) {
                    consumed.add(id);
                    fire(new ConsumptionStartEvent(server, List.of(id)));
                } else {
                    log.warn("Stream {} refused by {}", id.getIdentifier(), server.getIdentifier());
                    fire(new ConsumptionErrorEvent(server, List.of(id)));
                }
                return;
            }
            MessageWrapper mw = (MessageWrapper) msg;
            try {
                processor(mw.getMessageClass().group().id()).process(mw);
            } catch (Exception e) {
                log.error("Cannot process message from {}", server.getIdentifier(), e);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            log.warn("Connection to {} lost", ctx.channel().remoteAddress());
            if (!consumed.isEmpty()) {
                Collection<StreamId> lost = List.copyOf(consumed);
                consumed.clear();
                fire(new ConsumptionErrorEvent(server, lost));
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.error("Error on connection to {}", ctx.channel().remoteAddress(), cause);
            ctx.close();
        }
    }
}
