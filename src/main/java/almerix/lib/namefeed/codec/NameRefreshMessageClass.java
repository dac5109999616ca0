/*
 * Carries a NameRefresh, which holds only a stream value, over Netty as a NameFeed.Refresh
 * protobuf. Outbound, Encoder turns the object into a protobuf through write and ProtobufEncoder
 * serializes it. Inbound, ProtobufDecoder parses the bytes as a Refresh and Decoder maps it back
 * through read. Both handler lists are built once per instance and returned for every channel,
 * which the @Sharable marks permit.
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
import almerix.lib.namefeed.datastructure.NameRefresh;
import almerix.lib.namefeed.protobuf.NameFeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameRefreshMessageClass extends BaseMessageClass<Record> {
	final Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * The decoder must come before Decoder, because read casts its input to NameFeed.Refresh.
	 */
	final List<ChannelHandler> decoders = new ArrayList<ChannelHandler>(
			Arrays.asList(new ProtobufDecoder(NameFeed.Refresh.getDefaultInstance()), new Decoder()));
	final List<ChannelHandler> encoders = new ArrayList<ChannelHandler>(
			Arrays.asList(new Encoder(), new ProtobufEncoder()));

	public NameRefreshMessageClass(IMessageGroup group, byte id) {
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
			// Any object written that is not a NameRefresh fails this cast with a
			// ClassCastException before write runs.
			Object output = NameRefreshMessageClass.this.write((NameRefresh) msg);
			ctx.write(output, promise);
		}
	}

	@ChannelHandler.Sharable
	class Decoder extends ChannelInboundHandlerAdapter {

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			NameRefresh output = read(msg);
			ctx.fireChannelRead(output);
		}
	}

	/**
	 * If setting the stream fails, for example a null stream rejected by the protobuf setter, the
	 * write fails, so no Refresh without a stream is sent.
	 */
	public Object write(NameRefresh msg) {
		NameFeed.Refresh.Builder builder = NameFeed.Refresh.newBuilder();
		try {
			builder.setStream(msg.getStream());
			log.debug("Sending refresh message {}", msg.getStream());
		} catch (Exception e) {
			log.debug(e.getMessage() + " | " + Arrays.asList(e.getStackTrace()));
			throw e;
		}
		return builder.build();
	}

	/**
	 * A failure such as a message that is not a Refresh is only logged. The method then returns
	 * null, and Decoder passes that null on as it is.
	 */
	public NameRefresh read(Object msg) {
		try {
			NameFeed.Refresh input = (NameFeed.Refresh) msg;
			log.debug("Receive refresh message {}", input.getStream());
			return new NameRefresh(input.getStream());
		} catch (Exception e) {
			log.debug(e.getMessage() + " | " + Arrays.asList(e.getStackTrace()));
		}
		return null;
	}
}
