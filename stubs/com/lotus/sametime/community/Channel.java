package com.lotus.sametime.community;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the messaging toolkit's channel: a pipe from a session to one service of the
 * in-process server stand-in. The public methods from opened on are the server's end of it.
 */
public class Channel {
	private final STBase community;
	private final int serviceType;
	private final int protocolType;
	private final int protocolVersion;
	private final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean open = false;
	private volatile String remoteInfo = "";

	Channel(STBase community, int serviceType, int protocolType, int protocolVersion) {
		this.community = community;
		this.serviceType = serviceType;
		this.protocolType = protocolType;
		this.protocolVersion = protocolVersion;
	}

	public void addChannelListener(ChannelListener listener) {
		listeners.add(listener);
	}

	public void open() {
		community.getServer().open(this, community.getLogin().getMyUserInstance().getId().getId());
	}

	public void close(int reason, byte[] data) {
		if (open) {
			community.getServer().closed(this);
			closed(reason);
		}
	}

	/**
	 * A message on a channel that is not open is dropped, as it would be on the wire
	 */
	public void sendMsg(short messageType, byte[] data, boolean encrypted) {
		if (open) {
			community.getServer().received(this, messageType, data);
		}
	}

	public int getServiceType() {
		return serviceType;
	}

	public int getProtocolType() {
		return protocolType;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public String getRemoteInfo() {
		return remoteInfo;
	}

	public void opened(String remoteInfo, byte[] data) {
		this.remoteInfo = remoteInfo;
		open = true;
		fire(listener -> listener.channelOpened(new ChannelEvent(this, (short) 0, 0, data)));
	}

	public void openFailed(int reason) {
		fire(listener -> listener.channelOpenFailed(new ChannelEvent(this, (short) 0, reason, null)));
	}

	public void closed(int reason) {
		open = false;
		fire(listener -> listener.channelClosed(new ChannelEvent(this, (short) 0, reason, null)));
	}

	public void received(short messageType, byte[] data) {
		fire(listener -> listener.channelMsgReceived(new ChannelEvent(this, messageType, 0, data)));
	}

	private void fire(Consumer<ChannelListener> call) {
		community.post(() -> listeners.forEach(call));
	}
}
