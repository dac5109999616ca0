/*
 * Converts a batch of deletes (NameFeedSet) into a NameFeed.NameFeedCol protobuf and back again.
 * Outbound, Encoder calls write, and ProtobufEncoder then serializes the result. Inbound,
 * ProtobufDecoder parses the bytes and Decoder calls read. write puts only the set's source into a
 * StringPool and sends its index together with the pool. read looks that index up in the received
 * pool and rebuilds one NameRecord per EventName through readName.
 */
package almerix.lib.namefeed.codec;

import com.google.common.base.Strings;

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
import java.util.stream.Collectors;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.messages.BaseMessageClass;
import almerix.lib.feed.api.SportType;
import almerix.lib.namefeed.NameOddType;
import almerix.lib.namefeed.NameRecord;
import almerix.lib.namefeed.datastructure.NameFeedSet;
import almerix.lib.namefeed.protobuf.NameFeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameDeleteMessageClass extends BaseMessageClass<NameRecord> { 
	final Logger log = LoggerFactory.getLogger(this.getClass());
	
	final List<ChannelHandler> decoders = new ArrayList<ChannelHandler>(Arrays.asList(new ProtobufDecoder(NameFeed.NameFeedCol.getDefaultInstance()), new Decoder()));
	final List<ChannelHandler> encoders = new ArrayList<ChannelHandler>(Arrays.asList(new Encoder(), new ProtobufEncoder()));
	
	
	
	public NameDeleteMessageClass(IMessageGroup group, byte id) {
		super(NameRecord.class, group, id);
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
			Object output = NameDeleteMessageClass.this.write((NameFeedSet)msg);
			ctx.write(output, promise);
		}
	}
	
	@ChannelHandler.Sharable
	class Decoder extends ChannelInboundHandlerAdapter {

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			NameFeedSet output = read(msg);
			ctx.fireChannelRead(output);
		}
	}
	
	public Object write(NameFeedSet msg) 
	{
		String source = msg.getSource();
		StringPool pool = new StringPool() ;
		NameFeed.NameFeedCol.Builder builder = NameFeed.NameFeedCol.newBuilder();
		try 
		{
			// A new pool already holds "" at index 0, so a source "X" gets index 1 and the pool
			// goes out as ["", "X"].
			int srcIndex = pool.getIndexOf(source);
			builder.setSource(srcIndex);
			msg.getNameFeedRecords().forEach( name -> 
			{
				log.debug("Sending delete message {}_{}", name.getSource() ,name.getOriginalEventId()); 
				builder.addNames(writeName(name));
			} );
			
		}
		catch (Exception e) 
		{
			// A failing record ends the forEach and drops the records after it. The exception is
			// only logged, so the records added so far are still built and returned.
			log.debug(e.getMessage() + " | " +Arrays.asList(e.getStackTrace())); 
		}
		builder.addAllStringPool(pool.getAll());
		// Enums are mapped by constant name. A name with no match in the protobuf enum makes
		// valueOf throw IllegalArgumentException, and nothing here catches it.
		builder.setSportType(NameFeed.NameFeedSportType.valueOf(msg.getSportType().name()));
		builder.setOddType(NameFeed.NameFeedOddType.valueOf(msg.getOddType().name()));
		return builder.build(); 
	}
	
	/**
	 * Only the event id, source, odd type and sport type carry data. The record's source is
	 * written as text, not as an index into the pool.
	 */
	static NameFeed.EventName writeName(NameRecord msg) 
	{
		NameFeed.EventName.Builder builder = NameFeed.EventName.newBuilder();
		builder.setOriginalEventId(msg.getOriginalEventId());
		builder.setLeague("");
		builder.setHost("");
		builder.setGuest(""); 
		builder.setStartTime(0); 
		builder.setEpoch(0);
		// A missing source goes out empty too; the receiver deletes by original event id.
		builder.setSource(Strings.nullToEmpty(msg.getSource()));
		builder.setOddType(NameFeed.NameFeedOddType.valueOf(msg.getOddType().name()));
		builder.setSportType(NameFeed.NameFeedSportType.valueOf(msg.getSportType().name()));
		return builder.build();
	}
	
	public NameFeedSet read(Object msg)
	{
		NameFeed.NameFeedCol input = (NameFeed.NameFeedCol) msg; 
		List<NameFeed.EventName> matches = input.getNamesList(); 
		List<String> pool = input.getStringPoolList(); 
		
		// This is the reverse of the write side, so index 1 in ["", "X"] gives "X". An index
		// outside the pool throws IndexOutOfBoundsException.
		String source = pool.get(input.getSource());
		List<NameRecord> matchesOut = matches.stream().map( pb -> readName(source, pb)).collect(Collectors.toList()); 
		String sportType = input.getSportType().toString();
		String oddType = input.getOddType().toString();
		// Sport type A, source X and odd type B give the name "NF_A_X_B".
		return new NameFeedSet("NF_"+ sportType + "_"+source+"_"+oddType, matchesOut);
	}
	
	/**
	 * Sets only the fields that a delete carries. League, host, guest and the times are not set
	 * here.
	 */
	static NameRecord readName(String source, NameFeed.EventName message)
	{
		NameRecord namefeed = new NameRecord(); 
		namefeed.setOriginalEventId(message.getOriginalEventId());
		namefeed.setSportType(SportType.valueOf(message.getSportType().name()));
		namefeed.setSource(message.getSource());
		namefeed.setOddType(NameOddType.valueOf(message.getOddType().name())); 
		return namefeed;
	}
	
	
}
