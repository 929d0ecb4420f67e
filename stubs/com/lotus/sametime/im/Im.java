/*
 * Keeps eight session values from its constructor, unchecked, and returns each as given.
 */
package com.lotus.sametime.im;

import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.core.types.STUserStatus;

/**
 * Stand-in for the messaging toolkit's instant message session: plain data.
 */
public class Im {
	private final int type;
	private final String sessionId;
	private final boolean open;
	private final EncLevel encLevel;
	private final String partnerDetails;
	private final STUser partner;
	private final STUser toUser;
	private final STUserStatus acceptingSideStatus;

	/**
	 * @param acceptingSideStatus may be null: the accepting side told none
	 */
	public Im(int type, String sessionId, boolean open, EncLevel encLevel, String partnerDetails, STUser partner,
			STUser toUser, STUserStatus acceptingSideStatus) {
		this.type = type;
		this.sessionId = sessionId;
		this.open = open;
		this.encLevel = encLevel;
		this.partnerDetails = partnerDetails;
		this.partner = partner;
		this.toUser = toUser;
		this.acceptingSideStatus = acceptingSideStatus;
	}

	public int getType() {
		return type;
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isOpen() {
		return open;
	}

	public EncLevel getEncLevel() {
		return encLevel;
	}

	public String getPartnerDetails() {
		return partnerDetails;
	}

	public STUser getPartner() {
		return partner;
	}

	public STUser getToUser() {
		return toUser;
	}

	public STUserStatus getAcceptingSideStatus() {
		return acceptingSideStatus;
	}
}
