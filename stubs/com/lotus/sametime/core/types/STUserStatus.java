package com.lotus.sametime.core.types;

/**
 * Stand-in for the messaging toolkit's user status: a status code and its description.
 */
public class STUserStatus {
	private final int statusType;
	private final String statusDescription;

	public STUserStatus(int statusType, String statusDescription) {
		this.statusType = statusType;
		this.statusDescription = statusDescription;
	}

	public int getStatusType() {
		return statusType;
	}

	public String getStatusDescription() {
		return statusDescription;
	}
}
