// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.service.delivery;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.FrameCodec;
import almerix.lib.delivery.core.FrameCodec.Control;
import almerix.lib.delivery.core.server.ServerEndPoint;
import almerix.lib.delivery.module.subscriber.StreamId;
import almerix.lib.delivery.module.subscriber.Subscriber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on the configured port and serves the engines, one per message group. A consumer's
 * stream is accepted only when its engine advertised it and agrees; then the engine starts
 * publishing to it.
 */
@Singleton
public class DeliveryServer {
    static final Logger log = LoggerFactory.getLogger(DeliveryServer.class);
    final DeliveryConfig config;
    final Map<Byte, AbstractProcessingEngine> engines;
    final Advertiser advertiser;
    final StreamRegistry registry;

    @Inject
    public DeliveryServer(DeliveryConfig config, Set<AbstractProcessingEngine> engines, Advertiser advertiser, StreamRegistry registry, Subscriber subscriber) {
        this.config = config;
        this.engines = engines.stream().collect(Collectors.toMap(e -> e.getMessageGroup().id(), Function.identity()));
        this.advertiser = advertiser;
        this.registry = registry;
        new ServerBootstrap().group(new NioEventLoopGroup(1), new NioEventLoopGroup()).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        FrameCodec.install(ch, id -> DeliveryServer.this.engines.get(id).getMessageGroup(), new Connection());
                    }
                }).bind(config.getPort()).syncUninterruptibly();
        log.info("Listening on port {}", config.getPort());
        engines.forEach(AbstractProcessingEngine::onStartUp);
        subscriber.allowConsuming();
    }

    /**
     * One consumer's connection.
     */
    class Connection extends SimpleChannelInboundHandler<Object> {
        ServerEndPoint ep;

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            ep = new ServerEndPoint(ctx.channel(), mw -> {
                try {
                    engines.get(mw.getMessageClass().group().id()).getOutProcessor().process(mw);
                } catch (Exception e) {
                    log.error("Out-processing failed for {}", ep.getIdentifier(), e);
                }
            });
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof MessageWrapper) {
                MessageWrapper mw = (MessageWrapper) msg;
                mw.setEndPoint(ep);
                engines.get(mw.getMessageClass().group().id()).getInProcessor().process(mw);
                return;
            }
            Control control = (Control) msg;
            if (control.kind == FrameCodec.HELLO) {
                // Sign-in stand-in: the user is taken at its word; its config comes from the server's.
                ep.setData("username", control.first);
                ep.setData("scope", control.second);
                if (config.getUsers().containsKey(control.first)) {
                    ep.setData("config", config.getUsers().get(control.first));
                }
                return;
            }
            String stream = control.first;
            AbstractProcessingEngine engine = engines.get(control.group);
            if (engine != null && advertiser.isAdvertised(control.group, stream) && engine.actOnStreamRegistrationRequest(ep, stream)) {
                registry.add(new StreamId(control.group, stream), ep);
                ep.write(new Control(FrameCodec.ACCEPT, control.group, stream, null));
                engine.startPublishing(ep, stream);
            } else {
                log.info("Refusing stream {} to {}", stream, ep.getIdentifier());
                ep.write(new Control(FrameCodec.REFUSE, control.group, stream, null));
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            registry.remove(ep);
            engines.values().forEach(engine -> engine.actOnEndPointDiscontinued(ep));
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.error("Error on connection {}", ep.getIdentifier(), cause);
            ctx.close();
        }
    }
}
