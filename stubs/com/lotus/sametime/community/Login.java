package com.lotus.sametime.community;

import com.lotus.sametime.core.types.STUserInstance;

/**
 * Stand-in for the messaging toolkit's login: the user a session is logged in as.
 */
public class Login {
	private final STUserInstance myUserInstance;

	Login(STUserInstance myUserInstance) {
		this.myUserInstance = myUserInstance;
	}

	public STUserInstance getMyUserInstance() {
		return myUserInstance;
	}
}
