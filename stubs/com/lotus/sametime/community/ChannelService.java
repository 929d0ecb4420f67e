package com.lotus.sametime.community;

import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.core.types.STId;

/**
 * Stand-in for the messaging toolkit's channel service: makes channels to the server's services.
 */
public interface ChannelService {

	void addChannelServiceListener(ChannelServiceListener listener);

	void removeChannelServiceListener(ChannelServiceListener listener);

	/**
	 * A channel to the given service, not yet open; data and target are left to the service
	 */
	Channel createChannel(int serviceType, int protocolType, int protocolVersion, EncLevel encLevel, byte[] data,
			STId target);
}
