package com.lotus.sametime.core.comparch;

import com.hcl.sametime.convomap.stubserver.CommunityServer;
import com.lotus.sametime.community.STBase;
import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STLoginId;
import com.lotus.sametime.core.types.STUserInstance;

/**
 * Stand-in for the messaging toolkit's session, with sign-in as a plain stand-in: a session is
 * logged in to the in-process server stand-in as the user it was made for, with no password.
 */
public class STSession {
	private final STBase community;

	public STSession(CommunityServer server, String userId) {
		community = new STBase(server, new STUserInstance(new STId(userId), userId, userId, new STLoginId(userId), (short) 0));
	}

	/**
	 * The session's component of that name; the stand-in has one, the community component
	 */
	public Object getCompApi(String name) {
		return STBase.class.getName().equals(name) ? community : null;
	}
}
