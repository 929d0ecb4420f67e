/*
 * Keeps six user values from its constructor and returns each as given.
 */
package com.lotus.sametime.core.types;

/**
 * Stand-in for the messaging toolkit's user: plain data.
 */
public class STUser {
	private final STId id;
	private final String name;
	private final String displayName;
	private final String nickName;
	private final String desc;
	private final boolean externalUser;

	public STUser(STId id, String name, String displayName, String nickName, String desc, boolean externalUser) {
		this.id = id;
		this.name = name;
		this.displayName = displayName;
		this.nickName = nickName;
		this.desc = desc;
		this.externalUser = externalUser;
	}

	public STId getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isExternalUser() {
		return externalUser;
	}
}
