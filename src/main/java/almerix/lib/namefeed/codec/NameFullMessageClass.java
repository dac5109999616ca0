/*
 * Converts a NameFeedSet of complete name records into a NameFeed.NameFeedCol protobuf and back,
 * with every record field carried. write puts only the set's source into a StringPool and sends
 * its index along with the pool contents, while each EventName holds its own source as plain text.
 * read looks that index up in the received pool, rebuilds each NameRecord through readName, and
 * names the set from the sport type, source and odd type. The same two handler lists go to every
 * channel.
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

public class NameFullMessageClass extends BaseMessageClass<NameRecord> { 
	final Logger log = LoggerFactory.getLogger(this.getClass());
	
	final List<ChannelHandler> decoders = new ArrayList<ChannelHandler>(Arrays.asList(new ProtobufDecoder(NameFeed.NameFeedCol.getDefaultInstance()), new Decoder()));
	final List<ChannelHandler> encoders = new ArrayList<ChannelHandler>(Arrays.asList(new Encoder(), new ProtobufEncoder()));
	
	
	
	public NameFullMessageClass(IMessageGroup group, byte id) {
		super(NameRecord.class, group, id);
	}
	
	
	/**
	 * A missing league, host, guest or source goes out empty (see writeName). Any other failing
	 * record stops the loop; the exception is only logged and earlier records are still sent.
	 */
	public Object write(NameFeedSet msg) 
	{
		String source = msg.getSource();
		NameFeed.NameFeedCol.Builder builder = NameFeed.NameFeedCol.newBuilder();
		StringPool pool = new StringPool() ;
		try
		{
			// The pool starts with "" at index 0, so any other source gets index 1, and the index
			// always agrees with the pool list added below.
			int srcIndex = pool.getIndexOf(source);
			builder.setSource(srcIndex);
			msg.getNameFeedRecords().forEach( name -> 
			{
				log.debug("Sending full message {}_{}_{}_{}_{}_{}", name.getSource(), name.getOriginalEventId(), name.getLeague(), name.getHost(), name.getGuest(),name.getOddType()); 
				builder.addNames(writeName(name));
			} ); 
		}
		catch (Exception e) 
		{
			log.debug(e.getMessage() + " | " +Arrays.asList(e.getStackTrace())); 
		}
		
		builder.addAllStringPool(pool.getAll()); 
		// Set-level enums are mapped by constant name after the try block. A name with no match
		// throws IllegalArgumentException out of write.
		builder.setSportType(NameFeed.NameFeedSportType.valueOf(msg.getSportType().name()));
		builder.setOddType(NameFeed.NameFeedOddType.valueOf(msg.getOddType().name()));
		return builder.build(); 
	}
	
	public  NameFeedSet read(Object msg)
	{
		NameFeed.NameFeedCol input = (NameFeed.NameFeedCol) msg; 
		List<String> pool = input.getStringPoolList(); 
		List<NameFeed.EventName> matches = input.getNamesList(); 
		
		// Resolves the source index against the received pool, for example 1 in ["", "X"] gives
		// "X". An index beyond the pool throws IndexOutOfBoundsException.
		String source = pool.get(input.getSource());
		List<NameRecord> matchesOut =  matches.stream().map( pb -> readName(source, pb)).collect(Collectors.toList());
		String sportType = input.getSportType().toString();
		String oddType = input.getOddType().toString();
		// Sport type A, source X and odd type B give "NF_A_X_B".
		return new NameFeedSet("NF_"+ sportType + "_"+source+"_"+oddType, matchesOut);
	}
	
	
	
	/**
	 * Copies every field of the EventName, including start time and epoch, which the delete codec
	 * leaves unset. The source comes from the message itself.
	 */
	static NameRecord readName(String source, NameFeed.EventName message)
	{
		NameRecord namefeed = new NameRecord(); 
		namefeed.setSource(message.getSource());
		namefeed.setOddType(NameOddType.valueOf(message.getOddType().name()));
		namefeed.setOriginalEventId(message.getOriginalEventId());
		namefeed.setLeague(message.getLeague());
		namefeed.setHost(message.getHost());
		namefeed.setGuest(message.getGuest());
		namefeed.setStartTime(message.getStartTime());
		namefeed.setEpoch(message.getEpoch());
		namefeed.setSportType(SportType.valueOf(message.getSportType().name()));
		return namefeed;
	}
	
	static NameFeed.EventName writeName(NameRecord msg)
	{
		NameFeed.EventName.Builder builder = NameFeed.EventName.newBuilder(); 
		builder.setOriginalEventId(msg.getOriginalEventId());
		// Protobuf strings have no null, so a missing text field is written as the empty string.
		builder.setLeague(Strings.nullToEmpty(msg.getLeague()));
		builder.setHost(Strings.nullToEmpty(msg.getHost()));
		builder.setGuest(Strings.nullToEmpty(msg.getGuest()));
		builder.setStartTime(msg.getStartTime());
		builder.setEpoch(msg.getEpoch());
		builder.setSource(Strings.nullToEmpty(msg.getSource())); 
		// Mapping by enum name requires a protobuf constant with the same name as the record's odd
		// or sport type. Otherwise valueOf throws and write stops the loop.
		builder.setOddType(NameFeed.NameFeedOddType.valueOf(msg.getOddType().name()));
		builder.setSportType(NameFeed.NameFeedSportType.valueOf(msg.getSportType().name()));
		return builder.build();
	}
	
	@Override
	public List<ChannelHandler> inboundHandlers(Channel c) {
		
		return decoders;
	}

	@Override
	public List<ChannelHandler> outboundHandlers(Channel c) {
		
		return encoders;
	}
	
	

	@ChannelHandler.Sharable
	class Encoder extends ChannelOutboundHandlerAdapter {

		@Override
		public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
			Object output = NameFullMessageClass.this.write((NameFeedSet)msg);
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
}
