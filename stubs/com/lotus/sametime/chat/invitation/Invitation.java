/*
 * Keeps the five values given to its constructor, unchecked, and returns each unchanged.
 */
package com.lotus.sametime.chat.invitation;

import com.lotus.sametime.core.types.STUser;

/**
 * Stand-in for the messaging toolkit's invitation to a meeting: plain data.
 */
public class Invitation {
	private final int type;
	private final String inviteMessage;
	private final boolean autoJoin;
	private final STUser inviter;
	private final MeetingInfo meetingInfo;

	public Invitation(int type, String inviteMessage, boolean autoJoin, STUser inviter, MeetingInfo meetingInfo) {
		this.type = type;
		this.inviteMessage = inviteMessage;
		this.autoJoin = autoJoin;
		this.inviter = inviter;
		this.meetingInfo = meetingInfo;
	}

	public int getType() {
		return type;
	}

	public String getInviteMessage() {
		return inviteMessage;
	}

	public boolean isAutoJoin() {
		return autoJoin;
	}

	public STUser getInviter() {
		return inviter;
	}

	public MeetingInfo getMeetingInfo() {
		return meetingInfo;
	}
}
