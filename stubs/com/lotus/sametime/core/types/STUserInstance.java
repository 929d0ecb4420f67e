package com.lotus.sametime.core.types;

/**
 * Stand-in for the messaging toolkit's logged-in user: a user with the login it is on.
 */
public class STUserInstance extends STUser {
	private final STLoginId loginId;
	private final short loginType;

	public STUserInstance(STId id, String name, String displayName, STLoginId loginId, short loginType) {
		super(id, name, displayName, "", "", false);
		this.loginId = loginId;
		this.loginType = loginType;
	}

	public STLoginId getLoginId() {
		return loginId;
	}

	public short getLoginType() {
		return loginType;
	}
}
