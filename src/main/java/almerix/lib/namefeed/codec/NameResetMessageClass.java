/*
 * Carries a NameReset, which holds only a stream value, over Netty as a NameFeed.Reset protobuf.
 * Outbound, Encoder turns it into a protobuf through write and ProtobufEncoder serializes it.
 * Inbound, ProtobufDecoder parses the bytes as a Reset and Decoder maps them back through read.
 * The two handler lists are made once per instance and handed to every channel, which the
 * @Sharable marks permit.
 */
package almerix.lib.namefeed.codec;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.messages.BaseMessageClass;
import almerix.lib.namefeed.Record;
import almerix.lib.namefeed.datastructure.NameReset;
import almerix.lib.namefeed.protobuf.NameFeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameResetMessageClass extends BaseMessageClass<Record> {
	final Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * The decoder comes first so that read always receives a parsed NameFeed.Reset to cast.
	 */
	final List<ChannelHandler> decoders = new ArrayList<ChannelHandler>(
			Arrays.asList(new ProtobufDecoder(NameFeed.Reset.getDefaultInstance()), new Decoder()));
	final List<ChannelHandler> encoders = new ArrayList<ChannelHandler>(
			Arrays.asList(new Encoder(), new ProtobufEncoder()));

	public NameResetMessageClass(IMessageGroup group, byte id) {
		super(Record.class, group, id);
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
			// A write of anything other than a NameReset fails this cast with a
			// ClassCastException.
			Object output = NameResetMessageClass.this.write((NameReset) msg);
			ctx.write(output, promise);
		}
	}

	@ChannelHandler.Sharable
	class Decoder extends ChannelInboundHandlerAdapter {

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			NameReset output = read(msg);
			ctx.fireChannelRead(output);
		}
	}

	/**
	 * A failure setting the stream, such as a null the protobuf setter rejects, fails the write, so
	 * no Reset with no stream goes out.
	 */
	public Object write(NameReset msg) {
		NameFeed.Reset.Builder builder = NameFeed.Reset.newBuilder();
		try {
			builder.setStream(msg.getStream());
			log.debug("Sending reset message {}", msg.getStream());
		} catch (Exception e) {
			log.debug(e.getMessage() + " | " + Arrays.asList(e.getStackTrace()));
			throw e;
		}
		return builder.build();
	}

	/**
	 * If the cast fails, the exception is only logged and null comes back, which Decoder forwards
	 * down the pipeline unchanged.
	 */
	public NameReset read(Object msg) {
		try {
			NameFeed.Reset input = (NameFeed.Reset) msg;
			log.debug("Receive reset message {}", input.getStream());
			return new NameReset(input.getStream());
		} catch (Exception e) {
			log.debug(e.getMessage() + " | " + Arrays.asList(e.getStackTrace()));
		}
		return null;
	}
}
