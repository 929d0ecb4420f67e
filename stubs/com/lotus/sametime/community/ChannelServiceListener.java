package com.lotus.sametime.community;

/**
 * Stand-in for the messaging toolkit's channel service listener: told of channels that the
 * server opens to this client.
 */
public interface ChannelServiceListener {

	void channelReceived(ChannelEvent event);
}
