package com.lotus.sametime.core.types;

/**
 * Stand-in for the messaging toolkit's user id.
 */
public class STId {
	private final String id;

	public STId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return id;
	}
}
