// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.core;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToMessageCodec;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;

/**
 * Turns frames into {@link MessageWrapper}s and {@link Control}s and back. A message frame names
 * its group, class and meta information; its payload is encoded and decoded by the handlers of
 * its message class, run on a channel of their own. One instance per connection.
 */
public class FrameCodec extends MessageToMessageCodec<ByteBuf, Object> {
    public static final byte HELLO = 0;
    public static final byte SUBSCRIBE = 1;
    public static final byte ACCEPT = 2;
    public static final byte REFUSE = 3;
    static final byte MESSAGE = 4;

    /**
     * A frame of the transport itself: the handshake (username, scope) or a stream request and
     * its answer (group, stream).
     */
    public static class Control {
        public final byte kind;
        public final byte group;
        public final String first;
        public final String second;

        public Control(byte kind, byte group, String first, String second) {
            this.kind = kind;
            this.group = group;
            this.first = first;
            this.second = second;
        }
    }

    final Function<Byte, IMessageGroup> groups;
    final Map<IMessageClass<?>, EmbeddedChannel> encoders = new HashMap<>();
    final Map<IMessageClass<?>, EmbeddedChannel> decoders = new HashMap<>();

    public FrameCodec(Function<Byte, IMessageGroup> groups) {
        this.groups = groups;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, List<Object> out) {
        ByteBuf frame = ctx.alloc().buffer();
        if (msg instanceof Control) {
            Control control = (Control) msg;
            frame.writeByte(control.kind).writeByte(control.group);
            writeString(frame, control.first);
            writeString(frame, control.second);
        } else {
            MessageWrapper mw = (MessageWrapper) msg;
            IMessageClass<?> cls = mw.getMessageClass();
            frame.writeByte(MESSAGE).writeByte(cls.group().id()).writeByte(cls.id());
            frame.writeInt(mw.getMetaInformation().size());
            mw.getMetaInformation().forEach((key, value) -> {
                writeString(frame, key);
                writeString(frame, value);
            });
            EmbeddedChannel encoder = encoders.computeIfAbsent(cls, c -> {
                EmbeddedChannel channel = new EmbeddedChannel();
                // Outbound handlers run from the pipeline's tail, so the first in the list goes last.
                c.outboundHandlers(ctx.channel()).forEach(handler -> channel.pipeline().addFirst(handler));
                return channel;
            });
            encoder.writeOutbound(mw.msg());
            ByteBuf payload = encoder.readOutbound();
            frame.writeBytes(payload);
            payload.release();
        }
        out.add(frame);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> out) {
        byte kind = frame.readByte();
        byte group = frame.readByte();
        if (kind != MESSAGE) {
            out.add(new Control(kind, group, readString(frame), readString(frame)));
            return;
        }
        IMessageClass<?> cls = groups.apply(group).classById(frame.readByte());
        Map<String, String> meta = new HashMap<>();
        for (int count = frame.readInt(); count > 0; count--) {
            meta.put(readString(frame), readString(frame));
        }
        EmbeddedChannel decoder = decoders.computeIfAbsent(cls, c -> {
            EmbeddedChannel channel = new EmbeddedChannel();
            c.inboundHandlers(ctx.channel()).forEach(handler -> channel.pipeline().addLast(handler));
            return channel;
        });
        decoder.writeInbound(frame.readRetainedSlice(frame.readableBytes()));
        MessageWrapper mw = new MessageWrapper(decoder.readInbound(), cls);
        mw.getMetaInformation().putAll(meta);
        out.add(mw);
    }

    static void writeString(ByteBuf buf, String text) {
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        buf.writeInt(bytes.length).writeBytes(bytes);
    }

    static String readString(ByteBuf buf) {
        return buf.readCharSequence(buf.readInt(), StandardCharsets.UTF_8).toString();
    }

    /**
     * Adds the framing and this codec to a new connection's pipeline.
     */
    public static void install(Channel channel, Function<Byte, IMessageGroup> groups, ChannelHandler handler) {
        channel.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4),
                new LengthFieldPrepender(4), new FrameCodec(groups), handler);
    }
}
