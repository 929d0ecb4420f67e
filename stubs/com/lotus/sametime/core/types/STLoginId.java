package com.lotus.sametime.core.types;

/**
 * Stand-in for the messaging toolkit's login id: the id of one login of a user.
 */
public class STLoginId extends STId {

	public STLoginId(String id) {
		super(id);
	}
}
