package com.lotus.sametime.community;

/**
 * Stand-in for the messaging toolkit's channel listener: what happens on one channel.
 */
public interface ChannelListener {

	void channelOpened(ChannelEvent event);

	void channelOpenFailed(ChannelEvent event);

	void channelClosed(ChannelEvent event);

	void channelMsgReceived(ChannelEvent event);
}
