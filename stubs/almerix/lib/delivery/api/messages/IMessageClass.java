// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.api.messages;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

import java.util.List;

/**
 * One kind of message of a group. Its outbound handlers turn a payload into bytes, in list order;
 * its inbound handlers turn bytes back into the payload.
 */
public interface IMessageClass<T> {
    byte id();

    IMessageGroup group();

    List<ChannelHandler> inboundHandlers(Channel channel);

    List<ChannelHandler> outboundHandlers(Channel channel);
}
