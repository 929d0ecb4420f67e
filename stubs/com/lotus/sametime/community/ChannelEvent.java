package com.lotus.sametime.community;

/**
 * Stand-in for the messaging toolkit's channel event: a channel opened, failed, closed or
 * carried a message of a type with its data.
 */
public class ChannelEvent {
	private final Channel channel;
	private final short messageType;
	private final int reason;
	private final byte[] data;

	public ChannelEvent(Channel channel, short messageType, int reason, byte[] data) {
		this.channel = channel;
		this.messageType = messageType;
		this.reason = reason;
		this.data = data;
	}

	public Channel getChannel() {
		return channel;
	}

	public short getMessageType() {
		return messageType;
	}

	public int getReason() {
		return reason;
	}

	public byte[] getData() {
		return data;
	}
}
