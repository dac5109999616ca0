/*
 * Gives each message class one Netty encoder and one decoder that carry the whole Outgoing as a
 * Java-serialized object. For an indicator class, which carries no data, the encoder writes an
 * empty buffer. Its decoder ignores the bytes and passes on a new empty OutgoingImpl of this
 * class.
 */
package almerix.lib.sports.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.messages.BaseMessageClass;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.lib.sports.datastructure.OutgoingImpl;

/**
 * Codec for the sports feed messages: the payload is written whole with Java serialization. An
 * indicator that carries no data writes nothing and reads back as an empty outgoing of its class.
 */
public class SportsMessageClass extends BaseMessageClass<Outgoing> {
	final boolean carriesData;
	final List<ChannelHandler> decoders = List.of(new Decoder());
	/**
	 * The same handler instances are returned for every channel, which is why both are marked
	 * Sharable. They keep no per-channel state.
	 */
	final List<ChannelHandler> encoders = List.of(new Encoder());

	public SportsMessageClass(IMessageGroup group, byte id, boolean carriesData) {
		super(Outgoing.class, group, id);
		this.carriesData = carriesData;
	}

	@Override
	public List<ChannelHandler> inboundHandlers(Channel channel) {
		return decoders;
	}

	@Override
	public List<ChannelHandler> outboundHandlers(Channel channel) {
		return encoders;
	}

	@ChannelHandler.Sharable
	class Encoder extends ChannelOutboundHandlerAdapter {

		@Override
		public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
			// The buffer is written even when empty, so an indicator still produces a write that
			// settles the promise.
			ByteBuf out = ctx.alloc().buffer();
			if (carriesData) {
				// Closing the stream flushes the serialized bytes into the buffer before it is
				// passed on.
				try (ObjectOutputStream stream = new ObjectOutputStream(new ByteBufOutputStream(out))) {
					stream.writeObject(msg);
				}
			}
			ctx.write(out, promise);
		}
	}

	@ChannelHandler.Sharable
	class Decoder extends ChannelInboundHandlerAdapter {

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			ByteBuf in = (ByteBuf) msg;
			try {
				if (!carriesData) {
					// The incoming bytes are never read here. The finally still releases them.
					ctx.fireChannelRead(new OutgoingImpl<>(null, SportsMessageClass.this));
					return;
				}
				try (ObjectInputStream stream = new ObjectInputStream(new ByteBufInputStream(in))) {
					ctx.fireChannelRead(stream.readObject());
				}
			} finally {
				// The decoder takes ownership of the inbound buffer. It releases it once on every
				// path, including when deserialization throws.
				in.release();
			}
		}
	}
}
