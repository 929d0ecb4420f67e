package com.lotus.sametime.community;

import com.hcl.sametime.convomap.stubserver.CommunityServer;
import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STUserInstance;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the messaging toolkit's community component, which is both the channel service
 * and the community service of a session. It is logged in to the in-process server stand-in as
 * its user, and hands the events of its channels to their listeners on one thread of its own, in
 * order, as a toolkit does; the thread is a daemon, so it keeps no JVM alive.
 */
public class STBase implements ChannelService, CommunityService {
	private final CommunityServer server;
	private final Login login;
	private final ExecutorService events = Executors.newSingleThreadExecutor(task -> {
		final Thread thread = new Thread(task, "STBase events");
		thread.setDaemon(true);
		return thread;
	});

	public STBase(CommunityServer server, STUserInstance user) {
		this.server = server;
		this.login = new Login(user);
	}

	@Override
	public void addChannelServiceListener(ChannelServiceListener listener) {
		// The server stand-in never opens a channel to a client, so these listeners are never told
	}

	@Override
	public void removeChannelServiceListener(ChannelServiceListener listener) {
		// None are kept; see addChannelServiceListener
	}

	@Override
	public Channel createChannel(int serviceType, int protocolType, int protocolVersion, EncLevel encLevel,
			byte[] data, STId target) {
		return new Channel(this, serviceType, protocolType, protocolVersion);
	}

	@Override
	public boolean isLoggedIn() {
		// Always true in this stub, whatever the login state; the toolkit's community service
		// reports whether the session is logged in.
		return true;
	}

	@Override
	public Login getLogin() {
		return login;
	}

	CommunityServer getServer() {
		return server;
	}

	void post(Runnable event) {
		events.execute(event);
	}
}
